/*
 * Checks a serial number whose text holds nine digits. The text after the prefix is reduced to
 * digits, and digits 5 to 8 must be check digits computed from digits 1 to 4 and a caller's key.
 */
package com.lanrivia.common.core;

public class LicenseSerialNumber extends License {
	
	
	// High-level methods.
	// --------------------

	public LicenseSerialNumber(String serialNumber) {
		super(serialNumber);
	}

	/**
	 * Each check digit adds the earlier check digits, one source digit and the key, times three,
	 * mod 10: with key 7 and digit 4 equal to 2, digit 5 must be 7.
	 */
	public boolean isValidForKey(int key) {
		if (!parse())
			return false;
		int x0 = (_digits[4] + key) * 3 % 10;
		if (x0 != _digits[5])
			return false;
		int x1 = (x0 + _digits[3] + key) * 3 % 10;
		if (x1 != _digits[6])
			return false;
		int x2 = (x0 + x1 + _digits[2] + key) * 3 % 10;
		if (x2 != _digits[7])
			return false;
		int x3 = (x0 + x1 + x2 + _digits[1] + key) * 3 % 10;
		if (x3 != _digits[8])
			return false;
		return true;
	}

	
	// Low-level methods.
	// -------------------

	boolean parse(String id, String remainder) {
		// Non-digit separators are ignored; any count other than nine fails and leaves _digits
		// unchanged.
		int n = 0;
		for (int i = 0; i < remainder.length(); i++)
			if (Character.isDigit(remainder.charAt(i)))
				n++;
		if (n != 9)
			return false;
		int[] digits = new int[n];
		int j = 0;
		for (int i = 0; i < remainder.length(); i++)
			if (Character.isDigit(remainder.charAt(i)))
				digits[j++] = Character.digit(remainder.charAt(i), 10);
		_digits = digits;
		return true;
	}
	
	
	// Initializers.
	// --------------
	private static final int[] UNKNOWN_DIGITS = new int[0];
	
	
	// Data members.
	// --------------
	private int[] _digits = UNKNOWN_DIGITS;


}
