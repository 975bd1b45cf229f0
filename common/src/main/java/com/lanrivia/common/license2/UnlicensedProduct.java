/*
 * Implements IProduct directly, without BaseProduct, as a fixed singleton that answers every
 * licensing question negatively: not enabled, not evaluation, not purchased, not installed, and
 * with no valid serial numbers or activation keys. Name, description and plugin id are decoded
 * constants, while the other text getters return fixed literals. The two "most encompassing"
 * lookups return this object itself, so a caller asking for a better product gets the unlicensed
 * one back. Contact address getters return empty strings, while the purchase link, id and
 * single-key getters return null, and the key-array getters return the shared NONE constants
 * rather than null.
 */
package com.lanrivia.common.license2;

import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.ISerialNumber;

import java.io.PrintWriter;

import org.eclipse.core.runtime.PluginVersionIdentifier;

/**
 * Product that stands for the unlicensed state; it is never enabled and has no keys.
 */
public class UnlicensedProduct implements IProduct
{
    /**
     * Decoded once at class load; printLicenseDescription writes DESCRIPTION, not NAME.
     */
    private final static String NAME = Base32Util.decodeKeepingOthers("CU2TXRYPXM3JSG");
    
    private final static String DESCRIPTION = Base32Util.decodeKeepingOthers(
        "CU2TXRYPXM3JSGBBQCQAJ856M402F0");
        
    private final static String PLUGIN_ID = Base32Util.decodeKeepingOthers(
        "TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3Q6QXNSKTHSFYDMB");

    /**
     * Typed as IProduct, so getInstance exposes only the interface methods.
     */
    private static IProduct INSTANCE;
    
    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static IProduct getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new UnlicensedProduct();
        }
        return INSTANCE;
    }
    
    private UnlicensedProduct() {}

    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }

    public String getPluginId()
    {
        return PLUGIN_ID;
    }

    /**
     * UNKNOWN_VERSION comes from IProduct; getPluginVersion returns the same constant.
     */
    public PluginVersionIdentifier getVersion()
    {
        return UNKNOWN_VERSION;
    }

    public String getBuild()
    {
        return "UNKNOWN";
    }

    public String getSupportEmailAddress()
    {
        return "";
    }

    public String getInfoEmailAddress()
    {
        return "";
    }

    public String getSalesEmailAddress()
    {
        return "";
    }

    public String getBuyItNowURL()
    {
        return null;
    }

    /**
     * Both lookups return this object, so the result is never null and never a different product.
     */
    public IProduct getMostEncompassingFullyEnabledPurchasableProduct()
    {
        return this;
    }
    
    public IProduct getMostEncompassingBestEnabledPurchasableProduct()
    {
        return this;  
    }

    public void printLicenseDescription(PrintWriter writer)
    {
        // Writes the description with no trailing line break, and leaves flushing and closing to
        // the caller.
        writer.print(DESCRIPTION);
    }

    public PluginVersionIdentifier getPluginVersion()
    {
        return UNKNOWN_VERSION;
    }

    public boolean isFullyEnabled()
    {
        return false;
    }

    public boolean isEvaluation()
    {
        return false;
    }

    public boolean isPurchased()
    {
        return false;
    }

    public boolean isNonCommercial()
    {
        return false;
    }

    public boolean isOEM()
    {
        return false;
    }

    public boolean isAtLeastPartiallyEnabled()
    {
        return false;
    }

    public String getModeName()
    {
        return "Unlicensed";
    }

    /**
     * Every serial number and activation key is rejected without being inspected, so null
     * arguments also yield false.
     */
    public boolean isValid(ISerialNumber serialNumber)
    {
        return false;
    }

    public boolean isValid(IActivationKey activationKey)
    {
        return false;
    }

    public boolean removeOldKeys()
    {
        return false;
    }

    public ISerialNumber getSerialNumber()
    {
        return null;
    }

    public ISerialNumber[] getAllSerialNumbers()
    {
        return ISerialNumber.NONE;
    }

    public IActivationKey getActivationKey()
    {
        return null;
    }
    
    public IActivationKey[] getAllActivationKeys()
    {
        return IActivationKey.NONE;
    }

    public IActivationKey newTempActivationKey()
    {
        return null;
    }

    public boolean isInstalled()
    {
        return false;
    }
    
    public String getProId()
    {
        return null;
    }

    public String getEvalId()
    {
        return null;
    }

    public String getFreeId()
    {
        return null;
    }

    /**
     * Compatibility is reported unconditionally, and the matching warning printer below writes
     * nothing.
     */
    public boolean isCompatibleWithIDE()
    {
        return true;
    }

    public String getExpectedEclipseText()
    {
        return "Unknown";
    }

    public void printIDECompatibilityWarningMessage(PrintWriter warn)
    {
    }

}
