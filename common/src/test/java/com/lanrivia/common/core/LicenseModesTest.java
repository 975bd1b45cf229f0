package com.lanrivia.common.core;

import static org.junit.jupiter.api.Assertions.*;

import com.lanrivia.common.InTemporaryUserHome;
import com.lanrivia.common.activation3.ActivationKey;
import com.lanrivia.common.license.mode.EvaluationMode;
import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.license.mode.LicenseResultFactory;
import com.lanrivia.common.license.mode.MaintenanceMode;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class LicenseModesTest extends InTemporaryUserHome {

    @Test
    void anEvaluationKeyEnablesTheProductAndItsRelatives() {
        IProduct bundle = Products.RCP_DEVELOPER;
        // With no key the bundle is not enabled, and HelpComposer counts as its own most
        // encompassing product.
        assertFalse(bundle.isAtLeastPartiallyEnabled());
        assertSame(Products.HELP_COMPOSER, Products.HELP_COMPOSER.getMostEncompassingFullyEnabledPurchasableProduct());

        IActivationKey key = bundle.newTempActivationKey();
        // A second temporary key for the same product is refused with null.
        assertNull(bundle.newTempActivationKey());

        assertTrue(bundle.isFullyEnabled());
        assertTrue(bundle.isEvaluation());
        assertFalse(bundle.isPurchased());
        assertEquals("Evaluation", bundle.getModeName());
        assertTrue(bundle.isValid(key));
        assertTrue(key.isValid());
        assertEquals(key, bundle.getActivationKey());
        assertEquals(bundle.getEvalId(), key.getProductId());
        StringWriter description = new StringWriter();
        bundle.printLicenseDescription(new PrintWriter(description, true));
        // Name, then the key indented four spaces, then the days left indented eight, each ended
        // by the system separator; a fresh key has 3 days left.
        assertEquals(String.join(System.lineSeparator(), bundle.getName(), "    " + key.getText(),
                "        3 days left in the evaluation period", ""), description.toString());
        // Once the bundle is enabled, it is the most encompassing product for HelpComposer.
        assertSame(bundle, Products.HELP_COMPOSER.getMostEncompassingFullyEnabledPurchasableProduct());
        assertSame(bundle, Products.HELP_COMPOSER.getMostEncompassingBestEnabledPurchasableProduct());
    }

    @Test
    void aKeyThatFailsTheMachineCodeCheckEnablesNothing() {
        IProduct product = Products.ECLIPSEPRO_AUDIT;
        // The key is well formed but does not pass the machine code check: the registry takes it,
        // yet it is never counted valid.
        IActivationKey forged = Products.newActivationKey(product.getEvalId() + "-12345-67890-ABCDE");
        assertTrue(License.getLicenseFile().add(forged));

        assertFalse(product.isValid(forged));
        assertFalse(forged.isValid());
        assertFalse(product.isAtLeastPartiallyEnabled());
        assertEquals(IProduct.UNLICENSED, product.getModeName());
        // A key with a single group after the id is not valid either.
        assertFalse(Products.newActivationKey(product.getEvalId() + "-1").isValid());
    }

    @Test
    void anExpiredKeyEnablesNothing() {
        // expired on 1 March 2001: day 1, minor E, year 0I, major B, month G, service K
        IActivationKey expired = new ActivationKey("X-1E0IB-GK123-45678");
        assertTrue(expired.getDaysUntilExpiration() < 0);

        LicenseResult evaluation = new EvaluationMode(expired);
        assertFalse(evaluation.isAtLeastPartiallyEnabled());
        assertFalse(new MaintenanceMode(expired).isAtLeastPartiallyEnabled());
        // Merging with unlicensed returns the other result itself, even one that enables nothing.
        assertSame(evaluation, LicenseResultFactory.unlicensed().merge(evaluation));
        // createUnlicensed hands back the shared instance, not a new one.
        assertSame(LicenseResultFactory.createUnlicensed(), LicenseResultFactory.getUnlicensed());
    }

    @Test
    void removeOldKeysDropsTheKeysBelowTheProductsMode() {
        IProduct product = Products.DESIGNER_WBPRO;
        // an automatic email request stores the free key
        License.newEmailTransaction(product, null, true, null, null);
        // The free key gives only partial, non-commercial use.
        assertTrue(product.isAtLeastPartiallyEnabled());
        assertFalse(product.isFullyEnabled());
        assertTrue(product.isNonCommercial());

        product.newTempActivationKey();
        assertTrue(product.isFullyEnabled());
        // Both keys stay until removeOldKeys drops the free one.
        assertEquals(2, product.getAllActivationKeys().length);

        assertTrue(product.removeOldKeys());
        IActivationKey[] left = product.getAllActivationKeys();
        assertEquals(1, left.length);
        assertEquals(product.getEvalId(), left[0].getProductId());
        // A second call finds nothing to drop and returns false.
        assertFalse(product.removeOldKeys());
    }

    @Test
    void aCompositeAnswersForItsActiveParent() {
        IProduct any = Products.CODEPRO_ANY;
        assertEquals(Products.ECLIPSEPRO_AUDIT.getName(), any.getName());
        assertFalse(any.isFullyEnabled());

        // Only the test product gets a key, and the composite then takes that product's name, id,
        // mode and key.
        Products.ECLIPSEPRO_TEST.newTempActivationKey();

        assertTrue(any.isFullyEnabled());
        assertEquals(Products.ECLIPSEPRO_TEST.getName(), any.getName());
        assertEquals(Products.ECLIPSEPRO_TEST.getEvalId(), any.getEvalId());
        assertEquals("Evaluation", any.getModeName());
        assertEquals(Products.ECLIPSEPRO_TEST.getActivationKey(), any.getActivationKey());
    }
}
