package com.lanrivia.common.licensing.editions;

import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.license2.BaseProduct;

/**
 * <p>This is the Standard Edition</p>
 * <p>Accepts base version and promotional serial numbers and evaluation activation keys.</p>
 */
public class StandardEdition extends BaseProduct
{
    /**
     * The preferred product id (PRO ID)
     */
    private final static String PRODUCT_ID = Base32Util.decodeKeepingOthers("YUCS7QPNMMZJMGGENCAAN8"); //$NON-NLS-1$

    /**
     * (BASE VERSION) This is the product id for base version serial numbers
     */
    private final static String BASE_ID = PRODUCT_ID;
    
    /**
     * (BASE VERSION) Contains serial numbers starting with this product id
     */
    private final static BaseProduct.ProductSpec BASE_SPEC = new ProductSpec(BASE_ID, 6);
    
    /**
     * (Promotion SERIAL) This is the product id for promotional serial numbers
     */
    private final static String PROMO_ID = PRODUCT_ID + Base32Util.decodeKeepingOthers("AU9TNQ3PJMYJMGSEUCEAJ8F6");
    
    /**
     * (Promotional SERIAL) Contains serial numbers starting with this product id
     */
    private final static BaseProduct.ProductSpec PROMO_SPEC = new ProductSpec(PROMO_ID, 5);
   
    /**
     * (BASE VERSION) Contains all serial numbers starting with the product ID for this product that are considered base versions
     */
    private final static BaseProduct.ProductSpec[] BASE_SPECS = new BaseProduct.ProductSpec[] {BASE_SPEC};
    
    /**
     * Contains ANY serial numbers starting with the product ID for this product
     */
    private final static BaseProduct.ProductSpec[] ANY_SPECS = {BASE_SPEC, PROMO_SPEC};
    
    /**
     * Contains ANY serial numbers starting with the product ID for this product.
     * This is used by getAllSerialNumbers.
     */
    private final static String[] SERIAL_IDS = {BASE_ID, PROMO_ID};

    /**
     * (EVALUATION) This is the product id for the evaluation
     */
    private final static String EVAL_ID = PRODUCT_ID + Base32Util.decodeKeepingOthers("WUATMQWP");
   
    /**
     * The product ids of all activation keys for this product
     */
    private final static String[] ACTIVATION_IDS = {BASE_ID, PROMO_ID, EVAL_ID};

    /**
     * (Product NAME) The long name for this product
     */
    private final static String NAME = Base32Util.decodeKeepingOthers("YUCS7QKKMKJJXGJEECKA88K6"); //$NON-NLS-1$

    /**
     * (HTML) This is the description for the product
     */
    private final static String DESCRIPTION = Base32Util.decodeKeepingOthers(
            "YUCS7QKKMKJJXGJEECKA88K6"
            + "\uFFFD\uFFFD\uFFFD"
            + "0051DZUURUQQ2RZP5MJJWGFEVCHA5525D412XXYYSV8UCS0N3NWKUFYFUDBB66A6P482YYYZXX9VXTTRYPMMYJDDFEPCQA5546H422WZDY0W3UUSMMJKSJEF2EAA8A58N75523YYHZXXSUQQVRYP2MJJWGFE8B8A88M6F2"); //$NON-NLS-1$
    /**
     * The id of the plugin for this product
     */
    private final static String PLUGIN_ID = Base32Util.decodeKeepingOthers("TV3TZR0M1M3JYGDECCRAC886D422D09WYWCU7S"); //$NON-NLS-1$

    /**
     * The alternative plugin id for this product
     */
    private final static String PLUGIN_ID_ALT = Base32Util.decodeKeepingOthers("TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3QPQNN0KNHHFPDBBP9J575N3G1"); //$NON-NLS-1$
    
    /**
     * The ids used to check for the existence of ANY of this product's plugins
     */
    private final static String[] PLUGIN_IDS = {PLUGIN_ID_ALT, PLUGIN_ID};

    /**
     * The singleton product instance for this class
     */
    private static StandardEdition instance;

    /**
     * Get the singleton product instance for this class
     */
    public static StandardEdition getInstance()
    {
        // Created on the first call; other editions compare products by identity, so there must be
        // only one instance.
        if (instance == null) instance = new StandardEdition();
        return instance;
    }

    private StandardEdition()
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
        // BASE_ID equals PRODUCT_ID, and PROMO_ID and EVAL_ID begin with it, so this prefix test
        // covers every activation id.
        return key.startsWithIgnoreCase(PRODUCT_ID);
    }

    /*
     * Overridden from superclass
     */
    public String[] getPluginIds()
    {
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
    
    /*
     * Overridden from superclass
     */
    public boolean isAtLeastPartiallyEnabled()
    {
        // Partial enablement is never reported on its own: the answer is exactly isFullyEnabled.
        return isFullyEnabled();
    }
    
    /*
     * Overridden from superclass
     */
    public ISerialNumber[] getAllSerialNumbers()
    {
        // Includes both base and promotional serials.
        return getSerialNumbersFor(SERIAL_IDS);
    }

    /*
     * Overridden from superclass
     */
    public boolean isValid(ISerialNumber number)
    {
        // Accepts base and promotional serials. getModeFor instead takes the base specs as the
        // array and the promotional spec in its own argument.
        return matchesAnySpec(number, ANY_SPECS);
    }

    /*
     * Overridden from superclass
     */
    public IActivationKey[] getAllActivationKeys()
    {
        return getActivationKeysFor(ACTIVATION_IDS);
    }

    /*
     * Overridden from superclass
     */
    public IActivationKey newTempActivationKey()
    {
        return createActivationKey(EVAL_ID);
    }

    /*
     * Overridden from superclass
     */
    public LicenseResult getModeFor(IActivationKey key)
    {
        // The promotional spec goes in its own slot. The free id is null because this edition has
        // no free version.
        return createMode(key, BASE_SPECS, PROMO_SPEC, null, EVAL_ID, null, getBuildDate());
    }

    /*
     * Overridden from superclass
     */
    public String getProId()
    {
        // Returns null even though BASE_ID is defined, so callers must handle null.
        return null;
    }
    
    /*
     * Overridden from superclass
     */
    public String getEvalId()
    {
        return EVAL_ID;
    }
    
    /*
     * Overridden from superclass
     */
    public String getFreeId()
    {
        // This edition has no free version.
        return null;
    }

    /*
     * Overridden from superclass
     */
    public IProduct[] getRelatedProducts()
    {
        // Builds a new array on each call, holding the Product Edition singleton.
        return new IProduct[] {ProductEdition.getInstance()};
    }
    
}
