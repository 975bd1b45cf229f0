/*
 * Gathers the program's product singletons as named constants and offers static helpers for
 * license keys and license reporting. Raw key text passes through cleanProductKeyText, which trims
 * it and strips a leading label. Then newProductKey, newSerialNumber or newActivationKey wrap the
 * result in a key object, or return null for empty or dashless text. Product lookup and listing
 * are delegated to BaseProduct's registry. writeLicenseInfo renders the license file's serial
 * numbers, activation keys and the registered products as an indented XML-like block, sorted so
 * the output is stable; the only mutable state is a lazily cached start timestamp.
 */
package com.lanrivia.common.core;

import com.lanrivia.common.license2.BaseProduct;
import com.lanrivia.common.license2.SharedProduct;
import com.lanrivia.common.licensing.full.FullEdition;
import com.lanrivia.common.licensing.editions.ProductEdition;
import com.lanrivia.common.licensing.editions.StandardEdition;
import com.lanrivia.common.licensing.editions.EnterpriseEdition;
import com.lanrivia.common.licensing.editions.ProfessionalEdition;
import com.lanrivia.common.license.appid.UnlicensedProduct;
import com.lanrivia.common.license.appid.ExpressProduct;
import com.lanrivia.common.license.appid.EnterpriseProduct;
import com.lanrivia.common.license.appid.TrialProduct;
import com.lanrivia.common.license.appid.SuiteProduct;
import com.lanrivia.common.license.appid.StandardProduct;
import com.lanrivia.common.license.appid.ApplicationLicense;
import com.lanrivia.common.license.bundle.RcpPackager;
import com.lanrivia.common.license.bundle.HelpComposer;
import com.lanrivia.common.license.bundle.CombinedBundle;
import com.lanrivia.common.product.suite.EclipseSuiteProduct;
import com.lanrivia.common.product.suite.SuiteIdProduct;
import com.lanrivia.common.product.suite.LegacyPrefixProduct;
import com.lanrivia.common.product.suite.PrefixSuiteProduct;
import com.lanrivia.common.product.suite.PrefixKeyProduct;
import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.activation3.ActivationKey;
import com.lanrivia.common.activation3.SerialNumber;
import com.lanrivia.common.activation3.ProductKey;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TreeSet;

import org.eclipse.core.runtime.PluginVersionIdentifier;

public class Products
{

  public static final IProduct PROFILER              = FullEdition.getInstance();
  public static final IProduct CODEPRO_SERVER        = ApplicationLicense.getInstance();
  public static final IProduct CODEPRO_STUDIO        = SuiteProduct.getInstance();
  public static final IProduct CODEPRO_ANALYTIX      = EnterpriseProduct.getInstance();
  public static final IProduct CODEPRO_PLUSPAK       = ExpressProduct.getInstance();
  public static final IProduct ECLIPSEPRO_AUDIT      = TrialProduct.getInstance();
  public static final IProduct ECLIPSEPRO_TEST       = StandardProduct.getInstance();
  public static final IProduct RCP_DEVELOPER         = CombinedBundle.getInstance();
  public static final IProduct DESIGNER_GWT          = StandardEdition.getInstance();
  public static final IProduct DESIGNER_SWING        = EnterpriseEdition.getInstance();
  public static final IProduct DESIGNER_SWT          = ProfessionalEdition.getInstance();
  /**
   * Not a separate product: this constant holds the very same instance as DESIGNER_SWT, so
   * identity comparisons treat the two as equal.
   */
  public static final IProduct DESIGNER_ERCP         = DESIGNER_SWT;
  public static final IProduct DESIGNER_WBPRO        = ProductEdition.getInstance();

  public static final IProduct WINDOWTESTER_SWT      = EclipseSuiteProduct.getInstance();
  public static final IProduct WINDOWTESTER_SWING    = SuiteIdProduct.getInstance();
  public static final IProduct WINDOWTESTER_PRO      = com.lanrivia.common.product.suite.SuiteProduct.getInstance();
  public static final IProduct WINDOWTESTER_RUNNER   = LegacyPrefixProduct.getInstance();
  public static final IProduct WINDOWTESTER_SWT_RUNNER   = PrefixSuiteProduct.getInstance();
  public static final IProduct WINDOWTESTER_SWING_RUNNER   = PrefixKeyProduct.getInstance();

  public static final IProduct CODE_COVERAGE         = UnlicensedProduct.getInstance();
  public static final IProduct PACKAGER              = RcpPackager.getInstance();
  public static final IProduct HELP_COMPOSER         = HelpComposer.getInstance();
  public static final IProduct SHARED                = SharedProduct.getInstance();
  public static final IProduct UNKNOWN               = com.lanrivia.common.license2.UnlicensedProduct.getInstance();

  /**
   * Labels that users may paste in front of a key; cleanProductKeyText tests them in this array
   * order, each at most once.
   */
  private static final String[] keyPrefixes = new String[] {
    "Activation Key:",
    "Serial Number:",
  };

  /**
   * Combines ECLIPSEPRO_AUDIT, ECLIPSEPRO_TEST and CODE_COVERAGE.
   * @see #ECLIPSEPRO_AUDIT
   * @see #ECLIPSEPRO_TEST
   * @see #CODE_COVERAGE
   */
  public static final IProduct CODEPRO_ANY           = new CompositeProduct(new IProduct[] {
    ECLIPSEPRO_AUDIT,
    ECLIPSEPRO_TEST,
    CODE_COVERAGE,
  });

  /**
   * Set on the first call to getStartDateTimeString and never changed afterwards.
   */
  private static String startDateTimeString;




  /**
   * Only static members exist here, so the constructor is private to prevent instances.
   */
  private Products() {}


  /**
   * The result comes straight from BaseProduct's registry, so it lists only products that have
   * registered there.
   */
  public static IProduct[] getAllProducts() {
    return BaseProduct.getRegisteredProducts();
  }

  /**
   * Chosen over the ProductKey overload below when the argument's static type is IProductKey; both
   * delegate to BaseProduct.findProduct.
   */
  public static IProduct getProductFor(IProductKey key) {
    return BaseProduct.findProduct(key);
  }

  /**
   * Returns CODEPRO_STUDIO when CODEPRO_PLUSPAK reports itself installed, and CODEPRO_ANALYTIX in
   * every other case.
   */
  public static IProduct getInstalledCodePro() {
    if (CODEPRO_PLUSPAK.isInstalled()) {
      return CODEPRO_STUDIO;
    }
    else {
      return CODEPRO_ANALYTIX;
    }
  }


  public static IProduct getProductFor(final ProductKey key) {
    return BaseProduct.findProduct(key);
  }

  /**
   * The answer is whatever the key's own product says about the key; a null key fails with a
   * NullPointerException on getProduct.
   */
  public static boolean isValidAndActive(final IActivationKey key, final PluginVersionIdentifier version, final GregorianCalendar date) {
    return key.getProduct().isValid(key);
  }



  /********************************************************
   *
   * Product Key helper methods
   *
   ********************************************************/

  public static IProductKey newProductKey(String text) {
    // Cleaning first means labels and surrounding blanks never reach the digit scan below, and
    // empty input yields null rather than a key.
    text = cleanProductKeyText(text);
    if (text == null) {
      return null;
    }
    final int dashOffset = text.indexOf('-');
    if (dashOffset == -1) {
      return null; // hmmm.. a key without a dash?!
    }
    /*
     * Five consecutive digits after the first dash mark a serial number,
     * anything else is treated as an activation key
     */
    int maxConsecutiveDigits = 0;
    // The scan starts after the first dash, so digits before it never count. "ABCD-12345-XY"
    // reaches five digits in a row and becomes a SerialNumber; "AB-12C345" has runs of 2 and 3 and
    // becomes an ActivationKey.
    for (int offset = dashOffset+1; offset < text.length(); ++offset) {
      if (Character.isDigit(text.charAt(offset))) {
        ++maxConsecutiveDigits;
        if (maxConsecutiveDigits == 5) {
          return new SerialNumber(text);
        }
      }
      else {
        // A non-digit resets the run, so the five digits must be adjacent, not merely five in
        // total.
        maxConsecutiveDigits = 0;
      }
    }
    // Reached when no run of five digits follows the first dash, including text that ends right at
    // the dash.
    return new ActivationKey(text);
  }


  /**
   * Unlike newProductKey, this skips the digit test and always builds a SerialNumber once the text
   * is non-empty and contains a dash.
   */
  public static ISerialNumber newSerialNumber(String text) {
    text = cleanProductKeyText(text);
    if (text == null) {
      return null;
    }
    if (text.indexOf('-') == -1) {
      // hmmm.. a key without a dash?!
      return null;
    }
    return new SerialNumber(text);
  }

  /**
   * Same checks as newSerialNumber, but it always builds an ActivationKey.
   */
  public static IActivationKey newActivationKey(String text) {
    text = cleanProductKeyText(text);
    if (text == null) {
      return null;
    }
    if (text.indexOf('-') == -1) {
      // hmmm.. a key without a dash?!
      return null;
    }
    return new ActivationKey(text);
  }

  public static String cleanProductKeyText(String text) {
    text = Base32Util.trim(text);
    if (text == null) {
      return null;
    }
    // Because the prefixes are tried in array order, "Activation Key: Serial Number: X" loses both
    // labels, while "Serial Number: Activation Key: X" loses only the serial label.
    for (int prefixX = 0; prefixX < keyPrefixes.length; prefixX++) {
      final String prefix = keyPrefixes[prefixX];
      if (Base32Util.startsWithIgnoreCase(text, prefix)) {
        text = text.substring(prefix.length());
        // Trimming again removes the blanks that usually sit between a label and the key itself.
        text = Base32Util.trim(text);
      }
    }
    // A string that held nothing but a label ends up empty here and is reported as null, the same
    // as blank input.
    if (text.length() == 0) {
      return null;
    }
    return text;
  }






  /**
   * Output order is fixed: the installation tag carrying the current time, then serial numbers,
   * then activation keys, then products, then the closing tag.
   */
  public static void writeLicenseInfo(final PrintWriter out) {
    out.print("<installation datetime=\"");
    out.print(getCurrentDateTimeString());
    out.println("\">");
    writeKeys(out, "serialNumber", License.getLicenseFile().getSerialNumbers());
    writeKeys(out, "activationKey", License.getLicenseFile().getActivationKeys());
    writeProducts(out);
    out.println("</installation>");
  }

  /**
   * Unlike getCurrentDateTimeString, this keeps returning the time of its first call for the rest
   * of the run.
   */
  public static String getStartDateTimeString() {
    if (startDateTimeString == null) {
      startDateTimeString = getCurrentDateTimeString();
    }
    return startDateTimeString;
  }

  public static String getCurrentDateTimeString() {
    // Twelve digits at minute resolution with no separators, so two calls within the same minute
    // return equal strings.
    return new SimpleDateFormat("yyyyMMddHHmm").format((new GregorianCalendar()).getTime());
  }


  private static void writeKeys(final PrintWriter out, final String keyLabel, final IProductKey[] keys) {
    // Sorting by key text keeps the output order stable; keys with equal text count as one, so
    // duplicates are printed once.
    final TreeSet keySet = new TreeSet(new Comparator() {
      public int compare(final Object o1, final Object o2) {
        return ((IProductKey)o1).getText().compareTo(((IProductKey)o2).getText());
      }
    });
    keySet.addAll(Arrays.asList(keys));
    // The wrapper tag is the label with an "s" appended, for example "serialNumbers" around each
    // "serialNumber".
    out.println("   <" + keyLabel + "s>");
    for (Iterator i = keySet.iterator(); i.hasNext();) {
      IProductKey key = (IProductKey) i.next();
      out.print("      <" + keyLabel + ">");
      out.print(key.getText());
      out.println("</" + keyLabel + ">");
    }
    out.println("   </" + keyLabel + "s>");
  }


  private static void writeProducts(final PrintWriter out) {
    // Products are ordered by name, and two products sharing a name collapse into a single entry.
    final TreeSet productSet = new TreeSet(new Comparator() {
      public int compare(final Object o1, final Object o2) {
        return ((IProduct)o1).getName().compareTo(((IProduct)o2).getName());
      }
    });
    productSet.addAll(Arrays.asList(getAllProducts()));
    int maxNameLength = 0;
    // This first pass only finds the longest name so that the second pass can pad the shorter
    // names to it.
    for (Iterator i = productSet.iterator(); i.hasNext();) {
      IProduct product = (IProduct) i.next();
      final int nameLength = product.getName().length();
      if (maxNameLength < nameLength) {
        maxNameLength = nameLength;
      }
    }
    out.println("   <products>");
    for (Iterator i = productSet.iterator(); i.hasNext();) {
      IProduct product = (IProduct) i.next();
      out.print("      <product name=\"");
      out.print(product.getName());
      out.print('"');
      // Padding lines up the later attributes: with a longest name of 10 characters, a 7-character
      // name gets 3 spaces after its closing quote.
      for (int x = product.getName().length(); x < maxNameLength; ++x) {
        out.print(' ');
      }
      out.print(" installed=\"");
      // "true\" " carries a trailing space so that it is six characters long, matching "false\""
      // and keeping the next attribute in column.
      out.print(product.isInstalled() ? "true\" " : "false\"");
      out.print(" fullyEnabled=\"");
      out.print(product.isFullyEnabled() ? "true\" " : "false\"");
      out.print(" build=\"");
      out.print(product.getBuild());
      out.println("\" />");
    }
    out.println("   </products>");
  }
}
