package com.zenlenor.contentmaster;

import static com.zenlenor.contentmaster.TestEngine.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A server-invocation program that the test proxy switches in process and back.
 */
class ModeSwitchTest {
	static File log;

	@BeforeAll
	static void configure() throws Exception {
		log = File.createTempFile("client", ".log");
		TestEngine.configure("<Invocation>Server</Invocation>", "<DebugLevel>3</DebugLevel><LogLocation>" + log + "</LogLocation>");
	}

	@Test
	void runsThroughTheModeSwitchedTo() throws Exception {
		BaseTestProxy proxy = BaseTestProxy.getNew();
		proxy.runInProc();
		assertEquals("in process", TestEngine.copy("in process"));
		// Only the Java client of the server writes this line.
		assertFalse(read(log).contains("Exec2 Request"), read(log));

		proxy.runServerMode();
		assertEquals("server", TestEngine.copy("server"));
		assertTrue(read(log).contains("Exec2 Request"), read(log));
	}
}
