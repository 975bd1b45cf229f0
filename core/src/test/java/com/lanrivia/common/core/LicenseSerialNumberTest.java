package com.lanrivia.common.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LicenseSerialNumberTest {

	@Test
	void checksDigitsFiveToEightAgainstTheKey() {
		// digits 1 2 3 4 7, then (7+0)*3%10=1, (1+4)*3%10=5, (1+5+3)*3%10=7, (1+5+7+2)*3%10=5
		LicenseSerialNumber serial = new LicenseSerialNumber("PROD-12347-1575");
		assertTrue(serial.isValidForKey(0));
		// The same digits fail against key 1.
		assertFalse(serial.isValidForKey(1));
		assertFalse(new LicenseSerialNumber("PROD-12347-1576").isValidForKey(0));
		// A missing digit or missing dashes makes the number invalid rather than throwing.
		assertFalse(new LicenseSerialNumber("PROD-12347-157").isValidForKey(0));
		assertFalse(new LicenseSerialNumber("PROD123471575").isValidForKey(0));
		assertEquals("PROD", serial.getProductId());
	}
}
