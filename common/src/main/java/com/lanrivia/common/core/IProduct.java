/*
 * Contract for a licensed product: identity and build info, contact addresses, licensing state
 * flags, key validation and lookup, and IDE compatibility checks. The constants give fallback
 * values and a shared empty product array.
 */
package com.lanrivia.common.core;

import java.io.PrintWriter;

import org.eclipse.core.runtime.PluginVersionIdentifier;

public interface IProduct
{
    public final static String UNLICENSED = "Unlicensed";
    public final static String UNKNOWN_BUILD = "UNKNOWN";
    /**
     * Version 0.0.0, reported when the real version is unknown.
     */
    public final static PluginVersionIdentifier UNKNOWN_VERSION = new PluginVersionIdentifier(0, 0, 0);

    public final static String SUPPORT_EMAIL = "";
    public final static String INFO_EMAIL = "";
    public final static String SALES_EMAIL = "";

    public final static IProduct [] EMPTY_PRODUCTS = new IProduct[0];

    String getName();
    String getDescription();
    String getPluginId();
    PluginVersionIdentifier getVersion();
    String getBuild();

    // email addresses
    String getSupportEmailAddress();
    String getInfoEmailAddress();
    String getSalesEmailAddress();
    String getBuyItNowURL();

    /**
     * CompositeProduct returns itself from these two when no parent qualifies, so a result can be
     * the queried product itself.
     */
    IProduct getMostEncompassingFullyEnabledPurchasableProduct();
    IProduct getMostEncompassingBestEnabledPurchasableProduct();
    void printLicenseDescription(PrintWriter pw);

    boolean isInstalled();
    boolean isFullyEnabled();
    boolean isEvaluation();
    boolean isPurchased();
    boolean isNonCommercial();
    boolean isOEM();
    boolean isAtLeastPartiallyEnabled();

    String getModeName();

    /**
     * Overloaded for both key kinds; SerialNumber.isValid routes through the serial number form of
     * its own product.
     */
    boolean isValid(ISerialNumber sn);
    boolean isValid(IActivationKey key);
    IActivationKey newTempActivationKey();
    boolean removeOldKeys();

    ISerialNumber getSerialNumber();
    ISerialNumber [] getAllSerialNumbers();
    IActivationKey getActivationKey();
    IActivationKey[] getAllActivationKeys();

    String getProId();
    String getEvalId();
    String getFreeId();

    boolean isCompatibleWithIDE();
    String getExpectedEclipseText();
    void printIDECompatibilityWarningMessage(PrintWriter pw);
}
