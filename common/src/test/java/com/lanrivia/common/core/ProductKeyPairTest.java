package com.lanrivia.common.core;

import static org.junit.jupiter.api.Assertions.*;

import com.lanrivia.common.InTemporaryUserHome;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProductKeyPairTest extends InTemporaryUserHome {

    @BeforeAll
    static void keepStoredPairsInTheTemporaryHome() {
        // the folder's property name is the hidden text as it stands; read when the class loads
        System.setProperty("BV7TRR2PYJNJTGPECC", home.toString());
    }

    @Test
    void storedPairsReadBackAsTheRegistrysPairs() {
        new ProductKeyPair(Products.newSerialNumber("PROD-12345-67890"), Products.newActivationKey("PROD-ABCDE-FGHIJ-KLMNO")).add();
        new ProductKeyPair(Products.newSerialNumber("SOLO-12345-67890"), Products.newActivationKey("LONE-ABCDE-FGHIJ-KLMNO")).add();
        ProductKeyPair[] active = ProductKeyPair.getActivePairs();
        assertEquals(3, active.length);

        // A read followed by a write must keep every pair; sets are compared, so order does not
        // matter.
        ProductKeyPair.writeStoredPairs(active);
        ProductKeyPair.writeStoredPairs(ProductKeyPair.readStoredPairs());
        assertEquals(new HashSet<>(Arrays.asList(active)), new HashSet<>(Arrays.asList(ProductKeyPair.readStoredPairs())));
    }
}
