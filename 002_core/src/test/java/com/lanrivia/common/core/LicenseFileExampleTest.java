package com.lanrivia.common.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseFileExampleTest {

	@Test
	void theReadmesExamplePrintsWhatItSavedAndReadBack(@TempDir File folder) throws Exception {
		// run from source as the README gives it, on this build's class path
		Process example = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "../examples/LicenseFileExample.java", folder.getPath())
				.redirectErrorStream(true).start();
		String printed = new String(example.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, example.waitFor(), printed);
		assertEquals("name: Ann Lee\nserial number: PROD-12347-1575\n", printed.replace("\r", ""));
	}
}
