package com.zenlenor.contentmaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * IFConfigLocation4 names a configuration file that is not there: the settings' defaults hold, so
 * the engine runs in process.
 */
class MissingConfigurationTest {

	@BeforeAll
	static void configure() {
		System.setProperty("cmHome", TestEngine.HOME.getPath());
		System.setProperty("IFConfigLocation4", new File(TestEngine.HOME, "no/CMConfig.xml").getPath());
	}

	@Test
	void theDefaultsRunTheEngineInProcess() throws Exception {
		assertTrue(ParserEngineSession.isEngineInitialized());
		assertTrue(ParserEngine.isInProcess());
		assertEquals("no configuration", TestEngine.copy("no configuration"));
	}
}
