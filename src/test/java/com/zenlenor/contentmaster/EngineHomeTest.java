package com.zenlenor.contentmaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The engine home given by -DcmHome, with no other configuration: the home's own CMConfig.xml is
 * used, with the defaults of what it leaves out.
 */
class EngineHomeTest {

	@BeforeAll
	static void configure() throws Exception {
		System.setProperty("cmHome", TestEngine.HOME.getPath());
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
	}

	@Test
	void theHomesConfigurationRunsTheServer() throws Exception {
		assertEquals("from home", TestEngine.copy("from home"));
		BaseTestProxy proxy = BaseTestProxy.getNew();
		assertTrue(proxy.isServerMode());
		assertEquals(TestEngine.HOME.getPath(), proxy.getCMHome());
		assertEquals("ServiceDB", proxy.getServiceDBPath());
		assertNull(proxy.getLogPath());
		assertEquals("4", ParserEngine.getConfigurationParams().get("ThreadPoolSize"));
	}
}
