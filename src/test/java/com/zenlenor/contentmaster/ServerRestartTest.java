package com.zenlenor.contentmaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
	}
}
