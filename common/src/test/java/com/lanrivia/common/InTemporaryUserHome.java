package com.lanrivia.common;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests that extend this keep the licence registry under a temporary user home. The registry is
 * one per JVM, and each test class runs in a JVM of its own.
 */
public abstract class InTemporaryUserHome {

    @TempDir
    protected static Path home;

    /**
     * Static so it runs once, before any test in the class touches the registry.
     */
    @BeforeAll
    static void useTemporaryHome() {
        System.setProperty("user.home", home.toString());
    }
}
