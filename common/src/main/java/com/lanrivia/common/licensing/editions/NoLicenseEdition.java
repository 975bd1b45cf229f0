package com.lanrivia.common.licensing.editions;

import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.license.mode.LicenseResultFactory;
import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.license2.BaseProduct;

/**
 * <p>Product that has no activation keys or serial numbers</p>
 */
public class NoLicenseEdition extends BaseProduct
{
    /**
     * The preferred product id (PRO ID)
     */
    private final static String PRODUCT_ID = Base32Util.decodeKeepingOthers("WU7SQQ1NMKJJXGJEECKA88K6"); //$NON-NLS-1$

    /**
     * (BASE VERSION) This is the product id for base version serial numbers
     */
    private final static String BASE_ID = PRODUCT_ID;
    
    /**
     * (Product NAME) The long name for this product
     */
    private final static String NAME = Base32Util.decodeKeepingOthers("VV7SQQ1NHHJHGGVEGCCAH866H4"); //$NON-NLS-1$

    /**
     * (HTML) This is the description for the product
     */
    private final static String DESCRIPTION = Base32Util.decodeKeepingOthers(
              "VV7SQQ1NHHJHGGVEGCCAH866H4"
            + "\uFFFD\uFFFD\uFFFD"
            + "YY3ZBXSSPSNN0PXM3JGGUEDCTAF83303B2Z0VVWWQT6SAQYK1KUHSDWDSB994484M260WWWXVV7TVRRPWMJJWGBBDCMAN83324F200UXBWYU1SSQJJQKTHXFDDRBA9363533F1WWDX9VXT0RRPHHKHEGNEGCNAP8661122FZHXCVRR7SQQKNPKTHSFMDNBB9U7G3");

    /**
     * Indication that there is no evaluation id
     */
    private final static String EVAL_ID = null;

    /**
     * The id of the plugin for this product
     */
    private final static String PLUGIN_ID = Base32Util.decodeKeepingOthers("TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3QPQNN0KNHHFPDBBP9J555G3Z1AZ"); //$NON-NLS-1$

    /**
     * The ids used to check for the existence of ANY of this product's plugins
     */
    private final static String[] PLUGIN_IDS = {PLUGIN_ID};

    /**
     * Private, so no other class can create instances of this edition.
     */
    private NoLicenseEdition()
    {
        // singleton
    }

    /*
     * Overridden from superclass
     */
    public String getProductId()
    {
        return PRODUCT_ID;
    }

    /*
     * Overridden from superclass
     */
    protected boolean matchesKey(IProductKey key)
    {
        // Case-insensitive prefix test: any key whose text begins with the product id counts as
        // belonging to this product.
        return key.startsWithIgnoreCase(PRODUCT_ID);
    }

    /*
     * Overridden from superclass
     */
    public String[] getPluginIds()
    {
        // Returns the shared static array itself, so callers must not modify it.
        return PLUGIN_IDS;
    }

    /*
     * Overridden from superclass
     */
    public String getName()
    {
        return NAME;
    }

    /*
     * Overridden from superclass
     */
    public String getDescription()
    {
        return DESCRIPTION;
    }

    /**
     * Switch for the overrides below; always <code>false</code>.
     */
    private boolean isSuspended()
    {
        // While this is false, the three overrides below reduce to the superclass answers. If it
        // were true, the product would be reported fully enabled and its serial missing at the
        // same time.
        return false;
    }

    /*
     * Overridden from superclass
     */
    public boolean isAtLeastPartiallyEnabled()
    {
        return isSuspended() || super.isAtLeastPartiallyEnabled();
    }

    /*
     * Overridden from superclass
     */
    public boolean isFullyEnabled()
    {
        return isSuspended() || super.isFullyEnabled();
    }

    /*
     * Overridden from superclass
     */
    public boolean isSerialMissing()
    {
        return isSuspended() || super.isSerialMissing();
    }
    
    /*
     * Overridden from superclass
     */
    public ISerialNumber[] getAllSerialNumbers()
    {
        // This edition never reports serial numbers, and isValid below rejects every serial.
        return ISerialNumber.NONE;
    }

    /*
     * Overridden from superclass
     */
    public boolean isValid(ISerialNumber number)
    {
        return false;
    }

    /*
     * Overridden from superclass
     */
    public IActivationKey[] getAllActivationKeys()
    {
        return IActivationKey.NONE;
    }

    /*
     * Overridden from superclass
     */
    public IActivationKey newTempActivationKey()
    {
        // There is no temporary key for this edition, so callers must handle null.
        return null;
    }
    
    /*
     * Overridden from superclass
     */
    public LicenseResult getModeFor(IActivationKey key)
    {
        // The key is ignored, null included; the result is always unlicensed.
        return LicenseResultFactory.unlicensed();
    }

    /*
     * Overridden from superclass
     */
    public String getProId()
    {
        // Here the base id is the same string as the product id.
        return BASE_ID;
    }
    
    /*
     * Overridden from superclass
     */
    public String getEvalId()
    {
        // This edition has neither an evaluation id nor a free id.
        return null;
    }
    
    /*
     * Overridden from superclass
     */
    public String getFreeId()
    {
        return null;
    }
    
    /*
     * Overridden from superclass
     */
    public IProduct[] getRelatedProducts()
    {
        // Builds a new array on each call. The only related product is the Professional Edition
        // singleton.
        return new IProduct[] {ProfessionalEdition.getInstance()};
    }
    
}
