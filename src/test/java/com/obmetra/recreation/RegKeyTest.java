/*
 * Feeds RegKey.decode keys it must refuse and checks the start of each RegKeyException message.
 */
package com.obmetra.recreation;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RegKeyTest {
	/**
	 * Returns the refusal's message; a key that decodes fails the test.
	 */
	static String refusal(String key) {
		try {
			RegKey.decode(key);
		} catch (RegKeyException e) {
			return e.getMessage();
		}
		fail("accepted: " + key);
		return null;
	}

	@Test
	public void decodeRefusesWrongCheckSumAndGarbage() {
		// a check sum is a remainder of 1000, so 1000 never matches
		assertTrue(refusal(RegKey.reverseString("20000,7,365,42,1000")).startsWith("crc check failed"));
		assertTrue(refusal("not a key").startsWith("failed to parse"));
		// A reversed key of three fields, not five, is refused at parsing.
		assertTrue(refusal(RegKey.reverseString("20000,7,365")).startsWith("failed to parse"));
	}
}
