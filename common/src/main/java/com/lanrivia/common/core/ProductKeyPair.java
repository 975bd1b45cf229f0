package com.lanrivia.common.core;

import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.license.ActivationRegistry;
import com.lanrivia.common.activation3.ActivationKey;
import com.lanrivia.common.activation3.SerialNumber;
import com.lanrivia.eclipse.debug.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.Path;

public class ProductKeyPair {

  /**
   * Resolved once, when the class loads: a path from a system property, with a relative name
   * appended. Both come from encoded strings. The no-argument read and write methods always use
   * this file.
   */
  private static final File storedPairsFile = new Path (System.getProperty(Base32Util.decodeKeepingOthers("BV7TRR2PYJNJTGPECC"))).append(Base32Util.decodeKeepingOthers("0U2T5R4PGKUJYGJE8BSAC8G6D4G2AYDYWW8U7S1NVNQKFHFFPDSB99")).toFile();

  /**
   * Orders pairs by their toString text, so by serial text first and then by key text. Pairs with
   * equal text compare as 0 even when equals would not agree.
   */
  public static final Comparator COMPARATOR = new Comparator() {
    public int compare(final Object o1, final Object o2) {
      return o1.toString().compareTo(o2.toString());
    }
  };

  final ISerialNumber serialNumber;
  final IActivationKey activationKey;


  /**
   * Either part may be null. Every method below allows for a missing serial number, a missing
   * activation key, or both.
   */
  public ProductKeyPair(final ISerialNumber serialNumber, final IActivationKey activationKey) {
    this.serialNumber = serialNumber;
    this.activationKey = activationKey;
  }


  /**
   * Registers only the non-null parts, serial number first.
   */
  public void add() {
    ActivationRegistry registry = ActivationRegistry.getInstance();
    if (serialNumber != null) {
      registry.add(serialNumber);
    }
    if (activationKey != null) {
      registry.add(activationKey);
    }
  }
  /**
   * Unregisters only the non-null parts, mirroring add.
   */
  public void remove() {
    ActivationRegistry registry = ActivationRegistry.getInstance();
    if (serialNumber != null) {
      registry.remove(serialNumber);
    }
    if (activationKey != null) {
      registry.remove(activationKey);
    }
  }

  /**
   * The ", " separator is always written, so a pair without a serial number starts with the comma.
   * readStoredPairs splits each line on the first comma.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer(60);
    if (serialNumber != null) {
      buffer.append(serialNumber.getText());
    }
    buffer.append(", ");
    if (activationKey != null) {
      buffer.append(activationKey.getText());
      buffer.append(" (");
      buffer.append(activationKey.getDaysUntilExpiration());
      buffer.append(")");
    }
    return buffer.toString();
  }

  /**
   * Two null parts count as equal, so two pairs with both parts null are equal.
   */
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof ProductKeyPair)) {
      return false;
    }
    final ProductKeyPair other = (ProductKeyPair) obj;
    if (serialNumber != null) {
      if (!serialNumber.equals(other.serialNumber)) {
        return false;
      }
    }
    else if (other.serialNumber != null) {
      return false;
    }
    if (activationKey != null) {
      if (!activationKey.equals(other.activationKey)) {
        return false;
      }
    }
    else if (other.activationKey != null) {
      return false;
    }

    return true;
  }

  /**
   * Hashes the serial number when there is one, otherwise the key. Equal pairs share both parts,
   * so this stays consistent with equals.
   */
  public int hashCode() {
    if (serialNumber != null) {
      return serialNumber.hashCode();
    }
    else if (activationKey != null) {
      return activationKey.hashCode();
    }
    else {
      return 0;
    }
  }


  /********************************************************
   *
   * Static methods
   *
   ********************************************************/

  public static ProductKeyPair[] getActivePairs() {
    ActivationRegistry registry = ActivationRegistry.getInstance();
    ISerialNumber[] serialNumbers = registry.getSerialNumbers();
    // Copied into an ArrayList because matched keys are removed while iterating, and the
    // fixed-size array view does not support remove.
    Collection activationKeys = new ArrayList(Arrays.asList(registry.getActivationKeys()));
    Set pairs = new HashSet();
    IActivationKey activationKey;
    String productId;
    for (int snX = 0; snX < serialNumbers.length; snX++) {
      activationKey = null;
      productId = serialNumbers[snX].getProductId();
      // Each serial takes the first unclaimed key whose product id matches, ignoring case. A key
      // is paired at most once, and a serial with no match is paired with null.
      for (Iterator keysX = activationKeys.iterator(); keysX.hasNext();) {
        IActivationKey testKey = (IActivationKey) keysX.next();
        if (testKey.getProductId().equalsIgnoreCase(productId)) {
          activationKey = testKey;
          keysX.remove();
          break;
        }
      }
      pairs.add(new ProductKeyPair(serialNumbers[snX], activationKey));
    }
    // Keys no serial claimed become pairs with a null serial number.
    for (Iterator keysX = activationKeys.iterator(); keysX.hasNext();) {
      IActivationKey testKey = (IActivationKey) keysX.next();
      pairs.add(new ProductKeyPair(null, testKey));
    }
    return (ProductKeyPair[]) pairs.toArray(new ProductKeyPair[pairs.size()]);
  }


  public static ProductKeyPair[] readStoredPairs() {
    return readStoredPairs(storedPairsFile);
  }

  public static ProductKeyPair[] readStoredPairs(final File file) {
    // A set, so duplicate lines produce a single pair. If the file is missing, the result is an
    // empty array.
    Collection pairs = new HashSet();
    if (file.exists()) {
      LineNumberReader lineReader = null;
      try {
        lineReader = new LineNumberReader(new BufferedReader(new FileReader(file)));
        String line;
        while ((line = lineReader.readLine()) != null) {
          // each line holds the serial number text, a comma, then the activation key text and,
          // after it, the " (<days>)" that toString writes, which is not part of the key
          final int commaOffset = line.indexOf(',');
          String serialText = line.substring(0, commaOffset);
          serialText = serialText.trim();
          // Blank text on either side of the comma becomes a null part rather than a key built
          // from an empty string.
          SerialNumber sn = serialText.length() > 0 ? new SerialNumber(serialText) : null;
          String keyText = line.substring(commaOffset + 1);
          final int daysOffset = keyText.indexOf(" (");
          keyText = (daysOffset >= 0 ? keyText.substring(0, daysOffset) : keyText).trim();
          ActivationKey ak = keyText.length() > 0 ? new ActivationKey(keyText) : null;
          pairs.add(new ProductKeyPair(sn, ak));
        }
      }
      catch (IOException e) {
        // An I/O error stops reading, but the pairs read so far are still returned.
        Logger.log("Exception reading keys from file: " + file, e);
      }
      finally {
        try {
          if (lineReader != null) {
            lineReader.close();
          }
        }
        catch (IOException e) {
          Logger.log("Exception closing file: " + file, e);
        }
      }
    }
    return (ProductKeyPair[]) pairs.toArray(new ProductKeyPair[pairs.size()]);
  }


  public static void writeStoredPairs(final ProductKeyPair[] pairs) {
    writeStoredPairs(storedPairsFile, pairs);
  }

  public static void writeStoredPairs(final File file, final ProductKeyPair[] pairs) {
    // Deleted first. If the delete fails, nothing is written and the old file remains as it was.
    if (file.exists()) {
      if (!file.delete()) {
        Logger.log("Failed to delete existing file: " + file);
        return;
      }
    }
    PrintWriter writer;
    try {
      writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
    }
    catch (IOException e) {
      Logger.log("Failed to open file: " + file, e);
      return;
    }
    try {
      for (int i = 0; i < pairs.length; i++) {
        // Written in toString form, one pair per line.
        writer.println(pairs[i].toString());
      }
    }
    finally {
      writer.close();
    }
  }
}
