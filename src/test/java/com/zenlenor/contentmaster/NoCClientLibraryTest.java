package com.zenlenor.contentmaster;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Server invocation through the C client (the cmCClient property) with no C client library on
 * java.library.path, in the build's run of NoNativeLibraryTest.
 */
class NoCClientLibraryTest {

	@BeforeAll
	static void configure() throws Exception {
		System.setProperty("cmCClient", "");
		TestEngine.configure("<Invocation>Server</Invocation>", "");
	}

	@Test
	void theCClientThatCannotBeLoadedIsTheInitializationStatus() {
		NoNativeLibraryTest.assertLoadFailure("ClientBasedJavaAPI64");
		// The C client's test proxy, whose own library is missing too
		assertTrue(BaseTestProxy.getNew().isServerMode());
	}
}
