package com.lanrivia.common.core;

import static org.junit.jupiter.api.Assertions.*;

import com.lanrivia.common.InTemporaryUserHome;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ProductsTest extends InTemporaryUserHome {

    // CombinedBundle's pro id, as the text stands
    private static final String BUNDLE_ID = "9USS3QPNMM2JGGNEPCNA88K6";

    @Test
    void tellsSerialNumbersFromActivationKeysAndFindsTheirProduct() {
        // The label, the leading spaces and the trailing space are stripped from the text.
        IProductKey serial = Products.newProductKey("  Serial Number: " + BUNDLE_ID + "-12345-67890 ");
        assertTrue(serial instanceof ISerialNumber);
        assertEquals(BUNDLE_ID + "-12345-67890", serial.getText());
        assertSame(Products.RCP_DEVELOPER, serial.getProduct());

        // The label's case is ignored, and the lower-cased id still maps to the bundle.
        IProductKey key = Products.newProductKey("activation key: " + BUNDLE_ID.toLowerCase() + "WUATMQWP-1234A-5678B-CDEFG");
        assertTrue(key instanceof IActivationKey);
        assertSame(Products.RCP_DEVELOPER, Products.getProductFor(key));
        // Joins the groups after the id: 1234A, 5678B and CDEFG give 1234A5678BCDEFG.
        assertEquals("1234A5678BCDEFG", key.getTrailing());

        assertSame(Products.UNKNOWN, Products.newProductKey("NOPE-12345").getProduct());
        // A label with no text after it, and text with no dash, both give null.
        assertNull(Products.newProductKey("Serial Number:   "));
        assertNull(Products.newProductKey("NODASH12345"));
        // Labels are stripped in a fixed order, Activation Key before Serial Number, so only that
        // order loses both labels.
        assertEquals("AB-1", Products.cleanProductKeyText("Activation Key: Serial Number: AB-1"));
        assertEquals("Activation Key: AB-1", Products.cleanProductKeyText("Serial Number: Activation Key: AB-1"));
    }

    @Test
    void writesTheRegisteredKeysAndEveryProduct() {
        IProduct[] all = Products.getAllProducts();
        assertTrue(Arrays.asList(all).containsAll(Arrays.asList(Products.RCP_DEVELOPER, Products.HELP_COMPOSER,
                Products.DESIGNER_WBPRO, Products.WINDOWTESTER_PRO, Products.SHARED)));
        assertFalse(Arrays.asList(all).contains(Products.UNKNOWN));
        License.getLicenseFile().add(Products.newSerialNumber(BUNDLE_ID + "-12345-67890"));
        License.getLicenseFile().add(Products.newActivationKey("OTHER-ABCDE"));

        StringWriter text = new StringWriter();
        Products.writeLicenseInfo(new PrintWriter(text, true));

        String info = text.toString();
        assertTrue(info.startsWith("<installation datetime=\""), info);
        assertTrue(info.contains("      <serialNumber>" + BUNDLE_ID + "-12345-67890</serialNumber>"), info);
        assertTrue(info.contains("      <activationKey>OTHER-ABCDE</activationKey>"), info);
        for (int i = 0; i < all.length; i++)
            assertTrue(info.contains("<product name=\"" + all[i].getName() + "\""), all[i].getName());
        // Pins the exact spacing, including the double space before build, for a product that is
        // not installed.
        assertTrue(info.contains("installed=\"false\" fullyEnabled=\"true\"  build=\"UNKNOWN\""), info);
    }
}
