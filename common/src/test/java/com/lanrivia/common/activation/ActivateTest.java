package com.lanrivia.common.activation;

import static org.junit.jupiter.api.Assertions.*;

import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.ILicenseFile;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.License;
import com.lanrivia.common.core.Products;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the command as a user does: a JVM of its own, the arguments in, the printed text and the
 * exit code out, the registry under a temporary user home. The flags are the texts of Activator's
 * constants as they stand.
 */
class ActivateTest {

    /**
     * These must match the texts of Activator's constants exactly, or the command will not
     * recognise them.
     */
    private static final String EMAIL_MODE_FLAG = "5TTTZRJNRMSJ";
    private static final String EMAIL_OPTION_PREFIX = "5TTTZRJNRMSJ9E";
    private static final String SEPARATOR = "5T3R1PZMXJVGTERCPAM8J6G4E2C0AY8W6U4S2Q0NYKWHUFSDQBN9K7H522R1TZWW7V5T3R1PZMXJVGTERCPAM8J6G4E2C0AY8W6U4S2Q0NYKWHUFSDQBN9K7";
    private static final String BUNDLE_SERIAL = "9USS3QPNMM2JGGNEPCNA88K6-12345-67890";

    @TempDir
    Path home;

    private int exitCode;
    private String printed;

    /**
     * Set for each test; the child JVM gets the same folder through -Duser.home, so this JVM and
     * the child see one registry.
     */
    @BeforeEach
    void useTemporaryHome() {
        System.setProperty("user.home", home.toString());
    }

    /**
     * Runs Activate with this JVM's java and class path. Standard error is discarded so only
     * standard output is compared. Reading the output before waitFor keeps the child from blocking
     * on a full pipe.
     */
    private void activate(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "Activate"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        printed = new String(process.getInputStream().readAllBytes());
        exitCode = process.waitFor();
    }

    private static ILicenseFile registry() {
        return License.getTestLicenseFile();
    }

    @Test
    void storesAWellFormedEmailAddressAndRefusesAMalformedOne() throws Exception {
        // Storing the address alone still exits with 1.
        activate(EMAIL_OPTION_PREFIX + "ann@example.com");
        assertEquals(1, exitCode);
        assertEquals("ann@example.com", registry().getValue("email"));

        // The malformed address is refused, and the stored one stays as it was.
        activate(EMAIL_OPTION_PREFIX + "ann@example");
        assertEquals(1, exitCode);
        assertEquals("0U2T8RJNUMPJFGBBCCJA47A6B4ZZWZXYVW7USS4Q2NGGann@example\n", printed);
        assertEquals("ann@example.com", registry().getValue("email"));
    }

    @Test
    void printsTheHelpOrAsksForAnAddress() throws Exception {
        // With no stored address a bare run prints one text; once an address is stored, a bare run
        // prints the usage instead.
        activate();
        assertEquals(1, exitCode);
        assertTrue(printed.startsWith("4U9T5R4PHHZJUGEE"), printed);

        activate(EMAIL_OPTION_PREFIX + "ann@example.com");
        activate();
        assertEquals(1, exitCode);
        assertTrue(printed.startsWith("Usage: Activate [" + EMAIL_OPTION_PREFIX + "<email address>] [" + EMAIL_MODE_FLAG + "]"), printed);

        activate("-unknown");
        assertEquals(1, exitCode);
        assertTrue(printed.contains("Usage: Activate"), printed);
    }

    @Test
    void printsTheEmailRequestBetweenItsSeparators() throws Exception {
        activate(EMAIL_MODE_FLAG);
        assertEquals(0, exitCode);
        // Limit -1 keeps trailing empty parts, so the text before, between and after the two
        // separators gives exactly three parts.
        String[] parts = printed.split(SEPARATOR + "\\R", -1);
        assertEquals(3, parts.length, printed);
        assertTrue(parts[0].startsWith("To activate, fill in the following fields and send to"), printed);
        assertTrue(parts[1].contains("\nemail=\n"), printed);
    }

    @Test
    void activatesASerialNumberOnlineAndFallsBackToEmail() throws Exception {
        activate(EMAIL_OPTION_PREFIX + "ann@example.com", BUNDLE_SERIAL);

        assertEquals(0, exitCode);
        // the activation URL is hidden, so no connection opens: the error, then the email request
        int error = printed.indexOf("  XUPSVRWPMMHJDDWEPC77J8H644B2XXWY6W3U1SQQKN1KNHSFPD");
        assertTrue(error > 0, printed);
        // The request must come after the error, so the email fallback follows the failed online
        // attempt.
        assertTrue(printed.indexOf(SEPARATOR + "\n9VTT4RTPGKSJTFXEMC7988K6=" + BUNDLE_SERIAL) > error, printed);
        // The failed attempt still leaves one key, under the product's evaluation id.
        IActivationKey[] keys = registry().getActivationKeys();
        assertEquals(1, keys.length);
        assertEquals(Products.RCP_DEVELOPER.getEvalId(), keys[0].getProductId());
    }

    @Test
    void savesAnEvaluationKeyMadeOnThisMachine() throws Exception {
        IProduct product = Products.DESIGNER_WBPRO;
        IActivationKey key = product.newTempActivationKey();
        // Stores the free key first, so the evaluation key has an older key to displace.
        License.newEmailTransaction(product, null, true, null, null);
        ILicenseFile registry = License.getLicenseFile();
        // Takes the new key back out, so only the command run can put it into the registry.
        registry.remove(key);
        registry.putValue("email", "ann@example.com");
        // Saved to disk because the child JVM reads the registry from the file, not from this
        // JVM's memory.
        registry.saveContent();

        activate("Activation Key: " + key.getText());

        assertEquals(0, exitCode);
        assertEquals("3UXTPRPPWMZJGGBBGCKA98G6H4A2WZDY0W4U1SMM4NXKGHBEVDBB89J5\n", printed);
        // removeOldKeys dropped the free key below the evaluation
        assertEquals(Arrays.asList(key), Arrays.asList(registry().getActivationKeys()));

        // A bundle serial given together with this key is refused.
        activate(BUNDLE_SERIAL, key.getText());
        assertEquals(1, exitCode);
        assertTrue(printed.startsWith("AUTT4RTPGKSJDDRDVCJA5766H4"), printed);

        // A key with this product's evaluation id but made-up trailing groups is refused.
        activate(product.getEvalId() + "-12345-ABCDE-FGHIJ");
        assertEquals(1, exitCode);
        assertTrue(printed.startsWith("0U2T8RJNUMPJFGBBUBAAN8A60392XX8XCW2UPRQQ1N"), printed);
    }
}
