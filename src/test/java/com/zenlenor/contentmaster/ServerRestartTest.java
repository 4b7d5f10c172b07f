package com.zenlenor.contentmaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A server that stops after some requests (StopAfter) is restarted, until the retries are spent
 * within the restart timeout.
 */
class ServerRestartTest {

	@BeforeAll
	static void configure() throws Exception {
		// A timeout of 0 seconds never counts two restarts as close together.
		TestEngine.configure("<Invocation>Server</Invocation>", "<StopAfter>3</StopAfter><RestartTimeout>0</RestartTimeout>");
	}

	@Test
	@Timeout(120)
	void restartsUntilTheRetriesAreSpentWithinTheTimeout() throws Exception {
		StreamerSession streamer = new StreamerSession("Copy");
		// Each server answers the engine's init and two runs.
		for (int i = 0; i < 6; i++)
			assertEquals("run " + i, TestEngine.copy("run " + i));

		// Now each server answers init and one run; one restart is allowed within 600 seconds.
		BaseTestProxy.getNew().setRestartParams(2, 600, 1, 2);
		assertEquals("first", TestEngine.copy("first"));
		assertEquals("restarted", TestEngine.copy("restarted"));
		CMException e = assertThrows(CMException.class, () -> TestEngine.copy("too many"));
		assertEquals(Status.FATAL_ERROR, e.getSeverity());
		assertEquals(Localize.getString("RESTART_COUNT_EXCEEDED"), e.getDescription());
		// With no server left, each use of the engine fails with an error.
		Status st = ParserEngine.exec(new Request("Copy", Request.BufferInput(1), Request.BufferOutput()), new Buffer("x"), new Buffer());
		assertTrue(st.severity() >= Status.ERROR, st.asXML());
		assertNull(ParserEngineSession.getServices());
		assertThrows(CMException.class, () -> streamer.exec("x".getBytes()));
		assertThrows(CMException.class, () -> streamer.hasMoreOutputMessages());
		assertThrows(CMException.class, () -> streamer.getNextOutputMessage());
		assertThrows(CMException.class, () -> new StreamerSession("Copy"));
	}
}
