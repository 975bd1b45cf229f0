package com.lanrivia.common.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseFileTest {

	private static final String[] HERE = { "00-11-22-33-44-55" };

	@TempDir
	File dir;

	private File file() {
		return new File(dir, "license.dat");
	}

	// A default file is always given: the real one is looked up by a hidden property name.
	private File noDefaults() {
		return new File(dir, "no-defaults.txt");
	}

	private File defaults() throws Exception {
		File defaults = new File(dir, "defaults.txt");
		Files.writeString(defaults.toPath(), "# site defaults\nemail = site@example.com\nupdateDays=7\n");
		return defaults;
	}

	@Test
	void savesAndReadsBackValuesKeysAndAddresses() throws Exception {
		LicenseFile licenseFile = new LicenseFile(file(), defaults(), HERE);
		int[] changes = new int[1];
		licenseFile.addLicenseFileListener(event -> changes[0]++);

		assertEquals("site@example.com", licenseFile.getValue("email"));
		assertEquals(7, licenseFile.getIntValue("updateDays", 14));
		// An unset key with no default reads as an empty string, not null.
		assertEquals("", licenseFile.getValue("name"));
		assertTrue(licenseFile.putValue("name", "Bob Smith"));
		assertFalse(licenseFile.putValue("name", "Bob Smith"));
		assertTrue(licenseFile.putValue("autoActivate", false));
		assertTrue(licenseFile.add(new LicenseSerialNumber("PROD-12347-1575")));
		assertFalse(licenseFile.add(new LicenseSerialNumber("PROD-12347-1575")));
		assertTrue(licenseFile.add(new LicenseActivationKey("PROD-1DK2B-EK123-45678")));
		// Only the calls that returned true fired an event: the name, autoActivate, the serial
		// number and the key.
		assertEquals(4, changes[0]);
		assertTrue(licenseFile.saveContent());

		String written = Files.readString(file().toPath(), StandardCharsets.UTF_8);
		assertFalse(written.contains("Bob Smith"), "the content is encoded");
		// The saved text ends in the mark and eight hex digits.
		assertNotNull(LicenseUtil.stripChk(written));

		LicenseFile reread = new LicenseFile(file(), defaults(), HERE);
		assertTrue(reread.isValid());
		assertEquals("Bob Smith", reread.getValue("name"));
		assertFalse(reread.getBooleanValue("autoActivate", true));
		assertEquals("PROD-12347-1575", reread.getSerialNumbers()[0].getText());
		// The lookup ignores case, so prod finds the PROD key.
		assertEquals("PROD-1DK2B-EK123-45678", reread.getActivationKey("prod").getText());
		assertArrayEquals(HERE, reread.getHardwareAddresses());
	}

	@Test
	void storingTheDefaultValueRemovesTheKey() throws Exception {
		LicenseFile licenseFile = new LicenseFile(file(), defaults(), HERE);
		assertTrue(licenseFile.putValue("email", "me@example.com"));
		assertEquals("me@example.com", licenseFile.getValue("email"));
		// Storing the default value counts as a change; it removes the stored key so that the
		// default shows through.
		assertTrue(licenseFile.putValue("email", "site@example.com"));
		// Once the key is gone, the default value is no longer a change.
		assertFalse(licenseFile.putValue("email", "site@example.com"));
		assertEquals("site@example.com", licenseFile.getValue("email"));
		// '=' in a key would break the key=value lines, so the key is refused.
		assertThrows(IllegalArgumentException.class, () -> licenseFile.putValue("a=b", "c"));
	}

	@Test
	void aFileWhoseChecksumDoesNotMatchCountsAsMissing() throws Exception {
		LicenseFile licenseFile = new LicenseFile(file(), noDefaults(), HERE);
		licenseFile.putValue("name", "Bob");
		assertTrue(licenseFile.saveContent());
		String written = Files.readString(file().toPath());
		// The content is changed but its checksum is not, so the whole file reads as absent.
		Files.writeString(file().toPath(), written.replace("Bob", "Rob"));

		LicenseFile reread = new LicenseFile(file(), noDefaults(), HERE);
		assertEquals("", reread.getValue("name"));
		assertFalse(reread.isValid());
	}

	@Test
	void addressesAreRebuiltOnAnotherMachine() throws Exception {
		LicenseFile licenseFile = new LicenseFile(file(), noDefaults(), HERE);
		licenseFile.putValue("name", "Bob");
		licenseFile.saveContent();

		String[] elsewhere = { "AA-BB-CC-DD-EE-FF" };
		LicenseFile moved = new LicenseFile(file(), noDefaults(), elsewhere);
		// The stored addresses give way to the ones passed in, while the other values are still
		// read.
		assertArrayEquals(elsewhere, moved.getHardwareAddresses());
		assertEquals("Bob", moved.getValue("name"));
		// Reading again without saving gives the same result.
		assertArrayEquals(elsewhere, new LicenseFile(file(), noDefaults(), elsewhere).getHardwareAddresses());
	}

	@Test
	void expiredOrForeignKeysAreNotValid() throws Exception {
		LicenseFile licenseFile = new LicenseFile(file(), noDefaults(), HERE);
		// expired on 1 March 2001 (day 1, year 0I, month G), for version 3.1.0 (major E, minor E, service K)
		licenseFile.add(new LicenseActivationKey("PROD-1E0IE-GK123-45678"));
		PluginVersionIdentifier running = new PluginVersionIdentifier(3, 2, 0);

		// No key exists for that product id.
		assertNull(licenseFile.getValidActivationKey("OTHER", running, null));
		assertNull(licenseFile.getValidActivationKey("PROD", running, null));
		// The key stays invalid whether or not a day is given.
		assertNull(licenseFile.getValidActivationKey("PROD", running, new GregorianCalendar(2002, 0, 1)));
	}

	@Test
	void removeFreeKeysDropsTheFreeKeysOfTheMatchingProduct() throws Exception {
		LicenseFile licenseFile = new LicenseFile(file(), noDefaults(), HERE);
		licenseFile.add(new LicenseActivationKey("PRODFREE-1DK2B-EK123-45678"));
		licenseFile.add(new LicenseActivationKey("OTHERFREE-1DK2B-EK123-45678"));
		LicenseProduct[] products = {
			new LicenseProduct(licenseFile, new String[] { "OTHER" }, "OTHEREVAL", "OTHERFREE"),
			new LicenseProduct(licenseFile, new String[] { "PROD" }, "PRODEVAL", "PRODFREE") };

		// A key whose product is not in the list removes nothing.
		assertFalse(licenseFile.removeFreeKeys(new LicenseActivationKey("NONE-1DK2B"), products));
		// PRODEVAL is PROD's evaluation id, so only PRODFREE is removed and OTHERFREE stays.
		assertTrue(licenseFile.removeFreeKeys(new LicenseActivationKey("PRODEVAL-1DK2B"), products));
		LicenseActivationKey[] left = licenseFile.getActivationKeys();
		assertEquals(1, left.length);
		assertEquals("OTHERFREE", left[0].getProductId());
	}
}
