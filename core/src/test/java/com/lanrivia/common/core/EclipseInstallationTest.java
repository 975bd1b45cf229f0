package com.lanrivia.common.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EclipseInstallationTest {

	@TempDir
	File dir;

	@Test
	void readsVersionBuildIdAndDescription() throws Exception {
		File jdt = new File(dir, "plugins/org.eclipse.jdt_3.1.2.r312");
		assertTrue(jdt.mkdirs());
		// A second plug-in folder whose version, 3.1.0, must not be the one that is reported.
		new File(dir, "plugins/org.eclipse.jface_3.1.0").mkdirs();
		// Entry 0 supplies the build id in parentheses; the comment line and entry 1 play no part.
		Files.writeString(new File(jdt, "about.mappings").toPath(), "# build\n0=M20060921-0945\n1=other\n");
		// The line "=x" has an empty key and must be ignored.
		Files.writeString(new File(dir, ".eclipseproduct").toPath(), "name=Eclipse Platform\nversion=3.1.2\n=x\n");

		EclipseInstallation installation = new EclipseInstallation(dir);

		assertEquals("3.1.2 (M20060921-0945)", installation.getEclipseVersion().toString());
		assertEquals("Eclipse Platform 3.1.2", installation.getDescription());
		assertTrue(EclipseInstallation.isEclipseInstallation(dir));
	}

	@Test
	void aFolderThatIsNoInstallationIsUnknown() throws Exception {
		assertSame(EclipseVersion.UNKNOWN, EclipseInstallation.readVersion(dir));
		assertSame(EclipseVersion.UNKNOWN, EclipseInstallation.readVersion(new File(dir, "missing")));
		// A folder name that carries no full version still gives an unknown version.
		new File(dir, "plugins/org.eclipse.jdt_3").mkdirs();
		EclipseInstallation installation = new EclipseInstallation(dir);
		assertSame(EclipseVersion.UNKNOWN, installation.getEclipseVersion());
		assertEquals("Eclipse " + EclipseVersion.UNKNOWN, installation.getDescription());
		assertFalse(EclipseInstallation.isEclipseInstallation(dir));
	}

	@Test
	void aPluginsEntryThatIsAFileIsUnknown() throws Exception {
		// The name plugins exists, but as a file rather than a folder.
		Files.writeString(new File(dir, "plugins").toPath(), "");
		assertSame(EclipseVersion.UNKNOWN, new EclipseInstallation(dir).getEclipseVersion());
	}
}
