package com.lanrivia.common.core;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.GregorianCalendar;

import org.eclipse.core.runtime.PluginVersionIdentifier;

/**
 * An activation key: the product id, a dash, then base-32 digits (dashes between them are
 * ignored). The first seven digits hold the expiration date and the version, the rest a check
 * value: day, minor + 13, two digits of year - 1983, major + 11, month + 14 and service + 20.
 */
public class LicenseActivationKey extends License {

	private static final int DATE_AND_VERSION_LENGTH = 7;
	private static final int MAJOR_OFFSET = 11;
	private static final int MINOR_OFFSET = 13;
	private static final int SERVICE_OFFSET = 20;
	private static final int MONTH_OFFSET = 14;
	private static final int BASE_YEAR = 1983;

	private static final PluginVersionIdentifier UNKNOWN_VERSION = new PluginVersionIdentifier(0, 0, 0);
	/**
	 * This is a fixed past date, so a key that does not parse always counts as expired.
	 */
	private static final GregorianCalendar UNKNOWN_EXPIRATION = new GregorianCalendar(1900, 2, 2);

	private String _digits;

	public LicenseActivationKey(String activationKey) {
		super(activationKey);
	}

	public PluginVersionIdentifier getVersion() {
		// Parses again on every call, replacing _digits.
		if (!parse())
			return UNKNOWN_VERSION;
		// Worked example: a digit(4) of 'E' is 14, so the major version is 14 - 11 = 3.
		return new PluginVersionIdentifier(digit(4) - MAJOR_OFFSET, digit(1) - MINOR_OFFSET,
				digit(6) - SERVICE_OFFSET);
	}

	public GregorianCalendar getExpiration() {
		if (!parse())
			return UNKNOWN_EXPIRATION;
		// GregorianCalendar months start at 0, so a month digit of 'E' (14) gives 0, the first
		// month.
		return new GregorianCalendar(
				Integer.parseInt(_digits.substring(2, 4), 32) + BASE_YEAR, digit(5) - MONTH_OFFSET, digit(0));
	}

	/**
	 * @return whole days from today to the expiration date; negative once it has passed
	 */
	public int getDaysUntilExpiration() {
		GregorianCalendar expiration = getExpiration();
		LocalDate date = expiration.toZonedDateTime().toLocalDate();
		return (int) ChronoUnit.DAYS.between(LocalDate.now(), date);
	}

	boolean parse(String id, String remainder) {
		StringBuffer digits = new StringBuffer(remainder.length());
		for (int i = 0; i < remainder.length(); i++) {
			char c = Character.toUpperCase(remainder.charAt(i));
			// Radix 32 accepts 0-9 and A-V. Upper-casing first lets lower-case keys parse. Dashes,
			// W to Z and all other characters are dropped.
			if (Character.digit(c, 32) >= 0)
				digits.append(c);
		}
		// Only the length is checked; the check value after the seventh digit is not verified
		// here.
		if (digits.length() < DATE_AND_VERSION_LENGTH)
			return false;
		_digits = digits.toString();
		return true;
	}

	private int digit(int index) {
		return Character.digit(_digits.charAt(index), 32);
	}
}
