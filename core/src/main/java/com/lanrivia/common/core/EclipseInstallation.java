/*
 * Finds an Eclipse installation's version and a readable description from files in its directory.
 * The version comes from the name of the JDT plugin directory under plugins, plus a build id from
 * that plugin's about.mappings for major versions 3 and up. The description comes from
 * .eclipseproduct, or falls back to the version text. The constructor computes both once, and the
 * static helpers also work without an instance.
 */
package com.lanrivia.common.core;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;

public class EclipseInstallation {

  private static final String PLUGINS_DIRNAME = "plugins"; //$NON-NLS-1$

  public static final String ABOUT_MAPPINGS_FILENAME = "about.mappings"; //$NON-NLS-1$
  public static final String JDT_PLUGIN_ID = "org.eclipse.jdt"; //$NON-NLS-1$
  /**
   * Plugin directory names are the plugin id, then an underscore, then the version text.
   */
  public static final String JDT_PLUGIN_DIR_PREFIX = JDT_PLUGIN_ID + '_';
  
  private final EclipseVersion eclipseVersion;
  private final File eclipseDir;
  private final String description;
  
  public EclipseInstallation(File eclipseDir) {
    this.eclipseDir = eclipseDir;
    // The version is read before the description because readDescription uses it as its fallback
    // text.
    this.eclipseVersion = readVersion(eclipseDir);
    this.description = readDescription(eclipseDir, this.eclipseVersion);
  }

  public File getEclipseDir() {
    return eclipseDir;
  }

  public String getDescription() {
    return description;
  }

  public EclipseVersion getEclipseVersion() {
    return eclipseVersion;
  }

  /**
   * Returns on the first entry in plugins that is not a plain file and whose name has the JDT
   * prefix; listFiles gives no set order, so with several such directories the one chosen is not
   * fixed.
   */
  public static EclipseVersion readVersion(File eclipseDir) {
    if (eclipseDir == null || !eclipseDir.exists()) {
      return EclipseVersion.UNKNOWN;
    }
    
    File pluginsDir = new File(eclipseDir, PLUGINS_DIRNAME);
    if (!pluginsDir.exists()) {
      return EclipseVersion.UNKNOWN; // Not an Eclipse Installation
    }    
    
    File[] dirs = pluginsDir.listFiles();
    if (dirs == null) return EclipseVersion.UNKNOWN; // A plain file, or a folder that can't be listed
    for (int i=0; i < dirs.length; i++) {
      File eachDir = dirs[i];
      String eachName = eachDir.getName();
      if (eachName.startsWith(JDT_PLUGIN_DIR_PREFIX) && !eachDir.isFile()) {
        // For example, org.eclipse.jdt_3.4.2.qualifier gives 3, 4 and 2, while
        // org.eclipse.jdt_3.4, with only one dot after the prefix, yields UNKNOWN.
        String verText = eachName.substring(JDT_PLUGIN_DIR_PREFIX.length());
        int index = verText.indexOf('.');
        if (index == -1) return EclipseVersion.UNKNOWN;
        int vMajor = Integer.parseInt(verText.substring(0, index));
        verText = verText.substring(index+1);
        
        index = verText.indexOf('.');
        if (index == -1) return EclipseVersion.UNKNOWN;
        int vMinor = Integer.parseInt(verText.substring(0, index));
        verText = verText.substring(index+1);
        
        index = verText.indexOf('.');
        // The service segment may end the name, so a missing dot takes the rest of the text.
        if (index == -1) index = verText.length();
        int vService = Integer.parseInt(verText.substring(0, index));
        
        String buildId = null;
        
        // Eclipse 3.0 and above have an about.mappings file that gives the build id
        if (vMajor >= 3) {
          File mapFile = new File(eachDir, ABOUT_MAPPINGS_FILENAME);
          if (mapFile.exists()) buildId = readBuildIdFromMapFile(mapFile);
        }
        
        return new EclipseVersion(vMajor, vMinor, vService, buildId);
      }
    }

    return EclipseVersion.UNKNOWN;
  }
  
  private static String readBuildIdFromMapFile(File mapFile) {
    InputStream stream = null;
    try {
      stream = new BufferedInputStream(new FileInputStream(mapFile));
      return EclipseVersion.readBuildId(stream);
    } catch (IOException ex) {
      // A read failure yields this fixed placeholder rather than null as the build id.
      return "???"; //$NON-NLS-1$
    } finally {
      try { if (stream != null) stream.close(); } catch (IOException ex) { }
    }
  }

  /**
   * Keeps the last name and version values from key=value lines, skipping lines with no '=' or
   * starting with one; name=Eclipse SDK with version=4.2 gives "Eclipse SDK 4.2". With no product
   * file, no name line, or a read error, it returns "Eclipse " plus the version.
   */
  public static String readDescription(File eclipseDir, EclipseVersion eclipseVersion) {
    File file = getEclipseProductFile(eclipseDir);
    if (file == null) return "Eclipse " + eclipseVersion.toString(); //$NON-NLS-1$
    
    LineNumberReader reader = null;
    try {
      String name = null;
      String version = null;

      reader = new LineNumberReader(new BufferedReader(new FileReader(file)));
      while (true) {
        String line = reader.readLine();
        if (line == null) break;

        int index = line.indexOf('=');
        if (index < 1) continue;
        String key = line.substring(0, index).trim();
        
        if (key.equals("name")) //$NON-NLS-1$
          name = line.substring(index+1).trim();
        if (key.equals("version")) //$NON-NLS-1$
          version = line.substring(index+1).trim();
      }
      
      if (name == null) return "Eclipse " + eclipseVersion.toString(); //$NON-NLS-1$
      if (version == null) return name;
      return name + " " + version; //$NON-NLS-1$
    } catch (IOException ex) {
      return "Eclipse " + eclipseVersion.toString(); //$NON-NLS-1$
    } finally {
      try { if (reader != null) reader.close(); } catch (IOException ex) { }
    }
  }

  /**
   * Only the presence of .eclipseproduct counts here, so a directory can pass while readVersion
   * still returns UNKNOWN.
   */
  public static boolean isEclipseInstallation(File eclipseDir) {
    return (getEclipseProductFile(eclipseDir) != null);
  }
  
  private static File getEclipseProductFile(File eclipseDir) {
    if (eclipseDir == null || !eclipseDir.exists()) return null;
    File file = new File(eclipseDir, ".eclipseproduct"); //$NON-NLS-1$
    return file.exists() ? file : null;
  }

} // EclipseInstallation
