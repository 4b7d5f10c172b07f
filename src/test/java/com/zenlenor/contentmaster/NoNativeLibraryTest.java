package com.zenlenor.contentmaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * In process with no engine library on java.library.path (a run of its own in the build, with
 * NoCClientLibraryTest).
 */
class NoNativeLibraryTest {

	@BeforeAll
	static void configure() throws Exception {
		TestEngine.configure("<Invocation>InProc</Invocation>", "");
	}

	@Test
	void theLibraryThatCannotBeLoadedIsTheInitializationStatus() {
		assertLoadFailure("CM_JavaAPI");
	}

	/** The library that could not be loaded is the status that every use of the engine gives. */
	static void assertLoadFailure(String library) {
		assertFalse(ParserEngineSession.isEngineInitialized());
		Status st = ParserEngineSession.getInitializationStatus();
		assertEquals(Status.FATAL_ERROR, st.severity());
		assertTrue(st.description().contains(library), st.asXML());
		assertSame(st, ParserEngine.exec(new Request("Copy", Request.BufferInput(1), Request.BufferOutput()), new Buffer("x"), new Buffer()));
		assertSame(st, assertThrows(CMException.class, () -> TestEngine.copy("x")).getStatus());
		assertSame(st, assertThrows(CMException.class, () -> new StreamerSession("Copy")).getStatus());
	}
}
