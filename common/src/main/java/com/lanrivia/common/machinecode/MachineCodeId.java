/*
 * Finds the codes of the current machine by choosing shell commands from a system property value,
 * running them through MachineCodeLoader and parsing their output into normalized MachineCodeId
 * keys. getMachineCodes keeps the result of collectCodes in a static field, so later calls return
 * that array without running anything. When no code is found, the log of commands and their output
 * is handed to MachineCodeLoader.persist. The constructor normalizes every text before TextKey
 * stores it. isKnown tests a code against a fixed set built with that same constructor.
 */
package com.lanrivia.common.machinecode;

import com.lanrivia.common.core.IMachineCode;
import com.lanrivia.common.activation3.TextKey;
import com.lanrivia.common.codec.Base32Util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/**
 * A machine code.
 */
public final class MachineCodeId extends TextKey implements IMachineCode {

	/**
	 * The value of this system property decides which branch of collectCodes runs, and so which
	 * commands are tried.
	 */
	private static final String systemPropertyName = Base32Util.decodeKeepingOthers("5V7T2PYPGKTJGG"); //$NON-NLS-1$

	private static final String primaryPrefix = Base32Util.decodeKeepingOthers("EUXT0RNPXM3JXG"); //$NON-NLS-1$

	private static final String primaryExactValue = Base32Util.decodeKeepingOthers("EUXT0RNPXM3JXGBBPBT9"); //$NON-NLS-1$

	private static final String ignoredPrefix = Base32Util.decodeKeepingOthers("6U8S3P4M"); //$NON-NLS-1$

	private static final String allowedPrefix = Base32Util.decodeKeepingOthers("4UPSPRKKYK0HDD1D"); //$NON-NLS-1$

	private static final String skippedPrefix = Base32Util.decodeKeepingOthers("4UPSPR"); //$NON-NLS-1$

	/**
	 * Commands come in pairs; collectCodes tries the second of each pair only when the first one
	 * yields no code.
	 */
	private static final String primaryCommand = Base32Util.decodeKeepingOthers("ZV4TPRZPWMKJMGGE99P847D6B4"); //$NON-NLS-1$

	private static final String fallbackCommand = Base32Util.decodeKeepingOthers("DV2T6RTPYMGJHGGE99P847D6B4"); //$NON-NLS-1$

	private static final String defaultCommand = Base32Util.decodeKeepingOthers("7T7TNQTPWMXGMGFEACMAH8768442XX8WSV"); //$NON-NLS-1$

	private static final String alternateCommand = Base32Util.decodeKeepingOthers("7T7TNQTPWMXGMGFEACMAH8768442"); //$NON-NLS-1$

	/**
	 * Shared zero-length result, returned whenever no command produces a code, so callers get an
	 * empty array and never null.
	 */
	private static final IMachineCode[] emptyCodes = new IMachineCode[0];

	/**
	 * Each entry goes through normalize like any other code, so isKnown compares normalized text.
	 */
	private static final Collection knownCodes = new HashSet(Arrays.asList(new IMachineCode[] {
		new MachineCodeId(Base32Util.decodeKeepingOthers("8T6R1P2M0JVGWEUCPAQ8N6G4H2F0AYBW9U")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("8T6R1P2M0JVGWEUCPAQ8N6G4H2F0AYBWAU")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("8T6R1P2M3JVG4EBCPAQ8N6G4H2F0AYCWAU")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("8T6R1P2M4JVGWEFDPAC9A7G46341AY0XYV")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("8T6R1P2M5JVG5EBCPAT877G4R2Q0AYBW9U")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("8T6R1P2M7JVG3E1CPAW8S6G4H2R0AYEWBU")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("8T6R1P2M7JVGFFCDPAQ8N6G4H2F0AY0XYV")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("8T6R1P3MKKVG0EWCPAQ8N6G4H2F0AYBW9U")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("8T6R1P3MKKVG0EWCPAQ8N6G4H2F0AYBWAU")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("8T6R1P7M0JVG1E0CPA99N6G4H2F0AYBW9U")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("8T6R1P7M0JVG1E0CPA99N6G4H2F0AYBWAU")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("8T6R1P7M0JVG1E0CPA99N6G4H2F0AYBWHU")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("8T6R1P7M3JVG0EZCPAQ8N6G4H2F0AYBW9U")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("8T6R1PNN0JVG0EZCPAQ8N6G4H2F0AYBWAU")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("8T6R1PNN0JVG0EZCPAQ8N6G4H2F0AYBWBU")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("8T8R1P2M0JVG0EDDPAU8A7G4N241AYGW9U")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("8T8R1P7M0JVGJFWCPAT887G4H2F0AYBWAU")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("9T6R1P3M1JVGXEVCPAR8P6G4J2G0AYCWAU")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("CTAR1P6M5JVG1EXCPAV8S6G4N2H0AYBW9U")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("CTAR1P6M5JVG1EXCPAV8S6G4H2F0AYBW9U")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("CTAR1P6M5JVG1EXCPAV8S6G4H2F0AYBWAU")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("CTAR1P6M5JVG1EXCPAV8S6G4R2P0AYJWGU")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("CTAR1P6MNKVG0EZCPAQ8N6G4H2F0AYBWBU")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("DTAR1P7M5JVG0EXCPAU8S6G4P2H0AYBWCU")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("DTAR1P7M5JVG0EXCPAU8S6G4P2H0AYBWJU")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("XUVS1PRNPKVGJFGDPAQ8N6G4H2F0AYBW9U")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("8T8R1P2M0JVG1EYCPAV8T6G4N231AYBWAU")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("8T6R1P2M0JVGWEUCPAQ8N6G4H2F0AYBW9U4S5Q3NYKZHXF")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("8T6R1P2M0JVGWEUCPAQ8N6G4H2F0AYBW9U4S5Q3NYKMJXF")),
		new MachineCodeId(Base32Util.decodeKeepingOthers("XUVS1PRNPKVGJFGDPAC9A7G46341AY0XYV4SURSPYKNJKG")),
		})
	);

	/**
	 * Set by the first getMachineCodes call and never reset, so an empty result is cached as well.
	 */
	private static IMachineCode[] cachedCodes;

	/**
	 * Upper bound on the stored text, enforced by normalize.
	 */
	private static final int maxLength = 25;

	/**
	 * Used with a timestamp when normalize receives null.
	 */
	private static final String nullPrefix = Base32Util.decodeKeepingOthers("CU3SYQZNYK4HTF"); //$NON-NLS-1$

	private static final String displayPrefix = Base32Util.decodeKeepingOthers("ZUPS4RNP5MEHWGEE9A9A78K644G2E0"); //$NON-NLS-1$

	/**
	 * Returns an array of all usable machine codes.
	 * 
	 * @return an array of all system codes, that may be empty but never null
	 */
	public static IMachineCode[] getMachineCodes() {
		if (cachedCodes != null) {
			return cachedCodes;
		}
		final StringBuffer outputBuffer = new StringBuffer(1000);
		cachedCodes = collectCodes(System.getProperty(systemPropertyName), outputBuffer);
		// The log is persisted only when the search found nothing; after a successful search it is
		// not used.
		if (cachedCodes.length == 0) {
			MachineCodeLoader.persist(outputBuffer);
		}
		return cachedCodes;
	}

	/*
	 * Runs the commands that fit the given property value and parses their output.
	 */
	static IMachineCode[] collectCodes(final String propertyValue, final StringBuffer outputBuffer) {
		// tempOutput collects only command output for parsing, while outputBuffer also receives
		// the command headers and error traces written by runCommand.
		IMachineCode[] codes = emptyCodes;
		final StringBuffer tempOutput = new StringBuffer();
		if (propertyValue.startsWith(primaryPrefix)) {
			if (MachineCodeLoader.runCommand(primaryCommand, outputBuffer, tempOutput)) {
				codes = MachineCodeLoader.parseCodes(tempOutput.toString());
			}
			if (codes.length == 0) {
				// Clearing tempOutput keeps the first command's output out of the fallback parse.
				tempOutput.setLength(0);
				// The fallback runs only when the property equals the full exact value, not when
				// it merely shares the prefix.
				if (propertyValue.equals(primaryExactValue) && MachineCodeLoader.runCommand(fallbackCommand, outputBuffer, tempOutput)) {
					codes = MachineCodeLoader.parseCodes(tempOutput.toString());
				}
			}
		} else if (propertyValue.startsWith(ignoredPrefix)) {
			// Both of these branches return the empty array without running any command.
			return codes;
		} else if (propertyValue.startsWith(skippedPrefix) && !propertyValue.startsWith(allowedPrefix)) {
			return codes;
		} else {
			if (MachineCodeLoader.runCommand(defaultCommand, outputBuffer, tempOutput)) {
				codes = MachineCodeLoader.parseCodes(tempOutput.toString());
			}
			// tempOutput is not cleared here, so if the alternate command runs, the parse sees the
			// default command's output followed by its own.
			if (codes.length == 0 && MachineCodeLoader.runCommand(alternateCommand, outputBuffer, tempOutput)) {
				codes = MachineCodeLoader.parseCodes(tempOutput.toString());
			}
		}
		return codes;
	}

	public static boolean isKnown(final IMachineCode id) {
		// Membership relies on the equals and hashCode inherited from TextKey.
		return knownCodes.contains(id);
	}

	public MachineCodeId(final String s) {
		super(normalize(s));
	}

	private static String normalize(final String id) {
		if (id == null) {
			// A null id becomes the null prefix, a dash and the current time in milliseconds, so
			// two null ids made at different moments differ.
			return new StringBuffer(nullPrefix).append('-').append(System.currentTimeMillis()).toString();
		}
		// Colons become dashes and letters are upper-cased, so "00:1a:2b" and "00-1A-2B" give the
		// same key.
		String normalized = id.replace(':', '-').toUpperCase();
		// For example "00:1a:2b:3c:4d:5e:6f:70:81" becomes "00-1A-2B-3C-4D-5E-6F-70-81", 26
		// characters; stripping the leading "00-" leaves 23, which fits, so nothing else changes.
		if (normalized.length() > maxLength) {
			while (normalized.length() > maxLength && normalized.startsWith("00-")) {
				normalized = normalized.substring(3);
			}
			// Trailing "-00" groups are dropped next, and only while the text is still too long.
			while (normalized.length() > maxLength && normalized.endsWith("-00")) {
				normalized = normalized.substring(0, normalized.length() - 3);
			}
			// If the text is still too long, all dashes are removed and only the last 25
			// characters are kept, so its leading part is lost.
			if (normalized.length() > maxLength) {
				normalized = Base32Util.replaceAll(normalized, "-", "");
				if (normalized.length() > maxLength) {
					normalized = normalized.substring(normalized.length() - maxLength, normalized.length());
				}
			}
		}
		return normalized;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// The normalized text from getText is shown in brackets after a fixed prefix.
		return new StringBuffer(displayPrefix).append('[').append(getText()).append(']').toString();
	}

}
