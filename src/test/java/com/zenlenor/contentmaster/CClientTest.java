/*
 * Sets up server invocation with the cmCClient property present, then checks two things: the
 * services, the catalogue and the version go through the client API that reports itself as C, and
 * the test proxy handed out is the C one and can change the configuration and restart the engine.
 * The property is set before TestEngine.configure and before any engine call.
 */
package com.zenlenor.contentmaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Hashtable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Server invocation through the engine's C client (the cmCClient property), and its test proxy.
 */
class CClientTest {

	@BeforeAll
	static void configure() throws Exception {
		System.setProperty("cmCClient", "");
		TestEngine.configure("<Invocation>Server</Invocation>", "");
	}

	@Test
	void servicesRunThroughTheCClient() throws Exception {
		assertEquals("C", ParserEngine.getConfigurationParams().get("ClientAPI"));
		assertEquals("through C", TestEngine.copy("through C"));
		assertEquals(new File(TestEngine.HOME, "ServiceDB/Echo").getPath(), ParserEngineSession.getServiceLocation("Echo"));
		assertEquals("StandIn-Engine 1.0.0", ParserEngineSession.getEngineVersion());
	}

	@Test
	void cTestProxySetsParametersAndRestartsTheEngine() throws Exception {
		BaseTestProxy proxy = BaseTestProxy.getNew();
		assertTrue(proxy instanceof CTestProxy);
		assertEquals(new File(TestEngine.HOME, "ServiceDB").getPath(), proxy.getServiceDBPath());
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("LogLocation", "/var/log/cm.log");
		// The change is expected to report true, and the new LogLocation is then expected back
		// from getLogPath.
		assertTrue(proxy.modifyConfigurationAndRestart(params));
		assertEquals("/var/log/cm.log", proxy.getLogPath());

		// The streamer is opened before setRestartParams, so it belongs to the engine that the
		// restart replaces.
		StreamerSession s = new StreamerSession("Copy");
		proxy.setRestartParams(2, 60, 3, 0);
		// The restarted engine no longer knows the streamer.
		assertThrows(CMException.class, () -> s.exec("x\n".getBytes()));
	}
}
