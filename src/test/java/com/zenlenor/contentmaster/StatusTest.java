/*
 * Checks how Status reads severity, description and log_file from its XML, and how Localize fills
 * numbered placeholders. It also checks that an unknown key comes back marked with '!'.
 */
package com.zenlenor.contentmaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Status parsing and Localize's messages.
 */
class StatusTest {

	@Test
	void severityDecidesWhetherAStatusIsGood() {
		// Severity 2 still counts as good, while Status.ERROR does not.
		Status warning = new Status("<Status><severity>2</severity><description>w</description></Status>");
		assertEquals(2, warning.severity());
		assertTrue(warning.isGood());
		assertEquals("w", warning.description());
		Status error = new Status(Status.ERROR, "bad <input>");
		assertFalse(error.isGood());
		// The description comes back exactly as given, so the angle brackets survive the round
		// trip.
		assertEquals("bad <input>", error.description());
		// A Status with no severity fails with NumberFormatException from isGood rather than
		// falling back to a default.
		assertThrows(NumberFormatException.class, () -> new Status("<Status/>").isGood());
	}

	@Test
	void logDirectoryIsTheLogFileFolder() {
		Status st = new Status("<Status><severity>3</severity><log_file>file:///var/log/run/Events.cme</log_file></Status>");
		assertEquals("/var/log/run", st.logDirectory());
		assertEquals("/var/log/run/Events.cme", new CMException(st).getLogFile());
		// When there is no folder before the file name, or no log_file at all, the log directory
		// is the empty string.
		assertEquals("", new Status("<s><log_file>file://Events.cme</log_file></s>").logDirectory());
		assertEquals("", new Status("<s></s>").logDirectory());
	}

	@Test
	void localizeFillsPlaceholdersAndMarksMissingKeys() {
		assertEquals("The request has 10 bytes where 12 were expected.", Localize.getString("WRONG_REQUEST_SIZE", "10", "12"));
		// The first argument is itself a placeholder text, yet the expected message ends with x,
		// with no %2 left in it.
		assertEquals("The engine server could not be started: x", Localize.getString("SERVER_INVOCATION_ERROR", "%2", "x"));
		// A key that is not found is returned between '!' marks, with its placeholders still
		// filled: "!lib CM failed!".
		assertEquals("!lib %1 failed!".replace("%1", "CM"), Localize.getString("lib %1 failed", "CM"));
		assertEquals("!NO_KEY!", Localize.getString("NO_KEY"));
	}
}
