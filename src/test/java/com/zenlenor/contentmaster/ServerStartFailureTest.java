/*
 * Sets up server invocation with a server path that cannot be run, then checks that a request
 * fails instead of running. The failure must reach the caller both as a FATAL_ERROR Status from
 * ParserEngine.exec and as a CMException from a session. The setup has to run before any test so
 * that it holds when ParserEngine is first used.
 */
package com.zenlenor.contentmaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A configuration found in the user's home, for the engine home of the IFCONTENTMASTER_HOME
 * property, names a server program that does not exist.
 */
class ServerStartFailureTest {

	@BeforeAll
	static void configure() throws Exception {
		File dir = TestEngine.configure("<Invocation>Server</Invocation>", "<ServerPath>/no/such/cm_server</ServerPath>");
		// TestEngine.configure has just set these two properties; clearing them means the library
		// must find the written CMConfig.xml through user.home and the engine home instead.
		System.clearProperty("IFConfigLocation4");
		System.clearProperty("cmHome");
		System.setProperty("IFCONTENTMASTER_HOME", TestEngine.HOME.getPath());
		System.setProperty("user.home", dir.getPath());
	}

	@Test
	void aServerThatCannotStartGivesAnErrorStatus() {
		// A failed start comes back as a returned Status, not an exception; asXML() is passed as
		// each assertion's failure message.
		Status st = ParserEngine.exec(new Request("Copy", Request.BufferInput(1), Request.BufferOutput()), new Buffer("x"), new Buffer());
		assertEquals(Status.FATAL_ERROR, st.severity());
		assertTrue(st.description().startsWith("The engine server could not be started: "), st.asXML());
		assertTrue(st.description().contains("/no/such/cm_server"), st.asXML());
		// A session on the same configuration throws, with severity at or above ERROR.
		CMException e = assertThrows(CMException.class, () -> TestEngine.copy("x"));
		assertTrue(e.getSeverity() >= Status.ERROR);
	}
}
