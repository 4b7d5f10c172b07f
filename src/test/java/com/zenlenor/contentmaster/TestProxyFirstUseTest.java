/*
 * Makes BaseTestProxy the library's first entry point, with server invocation and a client log at
 * DebugLevel 3. The test reads the server start lines written to that log to check that proxy
 * settings reach the server's command line. It also checks that the proxy reports the configured
 * home, ServiceDB path and log path. A restart with changed settings starts the server again,
 * while repeating the same settings does not.
 */
package com.zenlenor.contentmaster;

import static com.zenlenor.contentmaster.TestEngine.HOME;
import static com.zenlenor.contentmaster.TestEngine.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Hashtable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A tool whose first use of the library is the test proxy, with server invocation.
 */
class TestProxyFirstUseTest {
	/**
	 * The client log file, created in setup and read by the test.
	 */
	static File log;

	@BeforeAll
	static void configure() throws Exception {
		log = File.createTempFile("client", ".log");
		TestEngine.configure("<Invocation>Server</Invocation>", "<DebugLevel>3</DebugLevel><LogLocation>" + log + "</LogLocation>");
	}

	@Test
	void testProxyRestartsTheServerWithNewSettings() throws Exception {
		BaseTestProxy proxy = BaseTestProxy.getNew();
		// This is set before the first request, so the server's first start already carries
		// -threads 3.
		proxy.setServerThreads(3);
		assertEquals("three", TestEngine.copy("three"));
		assertTrue(read(log).contains("-threads 3 "), read(log));

		assertTrue(proxy.isServerMode());
		assertEquals(HOME.getPath(), proxy.getCMHome());
		assertEquals(new File(HOME, "ServiceDB").getPath(), proxy.getServiceDBPath());
		assertEquals(log.getPath(), proxy.getLogPath());

		Hashtable<String, String> settings = new Hashtable<String, String>();
		settings.put("ThreadStackSize", "2048");
		assertTrue(proxy.modifyConfigurationAndRestart(settings));
		// ThreadStackSize 2048 shows up as -stack 2097152, which is 2048 × 1024.
		assertTrue(read(log).contains("-stack 2097152 -threads 3 "), read(log));
		// Splitting on "Starting server" gives the number of starts plus one, which serves as a
		// count to compare against.
		int starts = read(log).split("Starting server").length;
		assertTrue(proxy.modifyConfigurationAndRestart(settings));
		// The same settings a second time still return true but add no new start.
		assertEquals(starts, read(log).split("Starting server").length);
		assertEquals("stack", TestEngine.copy("stack"));
	}
}
