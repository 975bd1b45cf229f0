package com.lanrivia.common.license;

import static org.junit.jupiter.api.Assertions.*;

import com.lanrivia.common.InTemporaryUserHome;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.ILicenseFile;
import com.lanrivia.common.core.IMachineCode;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.core.IUserInfo;
import com.lanrivia.common.core.License;
import com.lanrivia.common.core.Machines;
import com.lanrivia.common.core.Products;
import com.lanrivia.common.machinecode.MachineCodeLoader;
import com.lanrivia.common.userinfo.UserInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActivationRegistryTest extends InTemporaryUserHome {

    @Test
    void keepsValuesAndKeysAndReadsThemBack() {
        ILicenseFile registry = License.getLicenseFile();
        // putValue returns true only when the value changes, so the same value again gives false.
        assertTrue(registry.putValue("company", "Acme"));
        assertFalse(registry.putValue("company", "Acme"));
        // Numbers are kept as text and read back as "5".
        assertTrue(registry.putValue("seats", 5));
        ISerialNumber serial = Products.newSerialNumber("PROD-12345-67890");
        IActivationKey key = Products.newActivationKey("PROD-ABCDE-FGHIJ-KLMNO");
        IActivationKey dropped = Products.newActivationKey("GONE-ABCDE");
        assertTrue(registry.add(serial));
        // Adding a duplicate, or removing a key twice, returns false.
        assertFalse(registry.add(serial));
        assertTrue(registry.add(key));
        assertTrue(registry.add(dropped));
        assertTrue(registry.remove(dropped));
        assertFalse(registry.remove(dropped));
        assertTrue(registry.saveContent());

        // A new registry reads the saved file, so everything above has to be saved first.
        ActivationRegistry later = new ActivationRegistry(null);
        assertEquals("Acme", later.getValue("company"));
        assertEquals("5", later.getValue("seats"));
        assertEquals(Arrays.asList(serial), Arrays.asList(later.getSerialNumbers()));
        assertEquals(Arrays.asList(key), Arrays.asList(later.getActivationKeys()));
        assertTrue(later.remove(serial));
        // A null value clears the entry, which then reads as the empty string.
        assertTrue(later.putValue("company", null));
        assertEquals("", later.getValue("company"));
    }

    @Test
    void theSiteLicenceAnswersBeneathTheUsersValuesAndKeys(@TempDir Path dir) throws Exception {
        // The file has a comment, a line without '=' and an unknown section, to check that each
        // one is tolerated.
        Path site = dir.resolve(LicenseLoader.SITE_LICENSE_FILE_NAME);
        Files.writeString(site, "# site licence\ntitle = Engineer\ncity=Lyon\nno pair here\n"
                + "[Serial Numbers]\nSITE-12345-67890\n[Unknown]\nSITE-11111-22222\n"
                + "[Activation Keys]\nSITE-ABCDE-FGHIJ\n");
        ActivationRegistry registry = new ActivationRegistry(new LicenseLoader(site.toFile()));

        // The user's value wins over the site file's, and a key the user lacks comes from the site
        // file.
        assertTrue(registry.putValue("title", "Manager"));
        assertEquals("Manager", registry.getValue("title"));
        assertEquals("Lyon", registry.getValue("city"));
        assertEquals("", registry.getValue("no pair here"));
        // A serial that the site file already holds is not added again.
        assertFalse(registry.add(Products.newSerialNumber("SITE-12345-67890")));
        ISerialNumber[] serials = registry.getSerialNumbers();
        // Entries under the unknown section still end up last among the serial numbers.
        assertEquals("SITE-11111-22222", serials[serials.length - 1].getText());
        assertEquals("SITE-ABCDE-FGHIJ", registry.getActivationKey().getText());
        // Keys from the site file cannot be removed through the user's registry.
        assertFalse(registry.remove(registry.getActivationKey()));
    }

    @Test
    void userInfoIsKeptInTheRegistry() {
        IUserInfo info = License.getUserInfo();
        // All three flags default to true.
        assertTrue(info.getAutoActivate());
        assertTrue(info.getAutoCheckForUpdates());
        assertTrue(info.getSendInfoByEmail());
        assertTrue(info.setName("Ann Lee"));
        assertTrue(info.setEmail("ann@example.com"));
        assertTrue(info.setZipCode("69001"));
        assertTrue(info.setAutoActivate(false));
        assertTrue(info.setSendInfoByEmail(false));
        // Saved, so a new UserInfo over a fresh registry reads the values back.
        info.saveContent();

        IUserInfo later = new UserInfo(new ActivationRegistry(null));
        assertEquals("Ann Lee", later.getName());
        assertEquals("ann@example.com", later.getEmail());
        assertEquals("69001", later.getZipCode());
        // A field that was never set reads as the empty string.
        assertEquals("", later.getPhone());
        assertFalse(later.getAutoActivate());
        assertFalse(later.getSendInfoByEmail());
        assertTrue(later.getAutoCheckForUpdates());
    }

    @Test
    void theMachineCodeStaysTheSameInALaterRun() {
        IMachineCode[] codes = Machines.getLocalCodes();
        assertEquals(1, codes.length);
        assertEquals(codes[0].getText(), Machines.getOneLocalCode().getText());
        // A fresh registry reports the same code, so the code stays stable across runs.
        assertEquals(codes[0].getText(), new ActivationRegistry(null).getLocalCodes()[0].getText());

        StringWriter info = new StringWriter();
        Machines.printMachineInfo(new PrintWriter(info, true));
        assertEquals("Hardware Addresses: " + codes[0].getText(), info.toString().trim());
    }

    @Test
    void machineCodesAreParsedFromCommandOutput() {
        // the operating system names and command keys are the texts of MachineCodeId's constants
        IMachineCode[] codes = MachineCodeLoader.withOverride("Linux", "7T0ETRRBMGLCUQKPITDIM7717530EC6ROA",
                "eth0 HWaddr 00:1a:2b:3c:4d:5e\nlo 00:00\nwlan0 ether 00-00-11-22-33-44-55-66-77 up\n");
        // Sorted because the order of the codes is not pinned.
        String[] texts = new String[codes.length];
        for (int i = 0; i < codes.length; i++)
            texts[i] = codes[i].getText();
        Arrays.sort(texts);
        // Colons become dashes and hex is upper-cased; the nine-byte wlan0 address is kept, the
        // short lo entry is not.
        assertArrayEquals(new String[] { "00-11-22-33-44-55-66-77", "00-1A-2B-3C-4D-5E" }, texts);

        assertEquals("AA-BB-CC-DD-EE-FF", MachineCodeLoader.withOverride("EUXT0RNPXM3JXG", "ZV4TPRZPWMKJMGGE99P847D6B4",
                "Physical Address. . . : AA-BB-CC-DD-EE-FF")[0].getText());
        // The same line with another operating system text and the command key used with Linux
        // above yields no codes.
        assertEquals(0, MachineCodeLoader.withOverride("6U8S3P4M", "7T0ETRRBMGLCUQKPITDIM7717530EC6ROA",
                "HWaddr 00:1a:2b:3c:4d:5e").length);
    }
}
