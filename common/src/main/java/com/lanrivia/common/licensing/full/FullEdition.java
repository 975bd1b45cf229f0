package com.lanrivia.common.licensing.full;

import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.license2.BaseProduct;

import java.util.GregorianCalendar;

/**
 * <p>This is the Full Edition</p>
 * <p>Accepts base version and promotional serial numbers and evaluation activation keys.</p>
 */
public class FullEdition extends BaseProduct
{
    /**
     * The preferred product id (PRO ID)
     */
    private final static String PRODUCT_ID = Base32Util.decodeKeepingOthers("7U6T1RQPRMSJGGUE"); //$NON-NLS-1$
   
    /**
     * (BASE VERSION) Contains serial numbers starting with this product id
     */
    private final static BaseProduct.ProductSpec BASE_SPEC = new ProductSpec(PRODUCT_ID, 8);
    
    /**
     * (Promotion SERIAL) This is the product id for promotional serial numbers
     */
    private final static String PROMO_ID = PRODUCT_ID + Base32Util.decodeKeepingOthers("AU9TNQ3PJMYJMGSEUCEAJ8F6");
    
    /**
     * (Promotional SERIAL) Contains serial numbers starting with this product id
     */
    private final static BaseProduct.ProductSpec PROMO_SPEC = new ProductSpec(PROMO_ID, 7);
   
    /**
     * (BASE VERSION) Contains all serial numbers starting with the product ID for this product that are considered base versions
     */
    private final static BaseProduct.ProductSpec[] BASE_SPECS = new BaseProduct.ProductSpec[] {BASE_SPEC};
    
    /**
     * (BASE VERSION) The product ids of the base version serial numbers
     */
    private final static String[] PRODUCT_IDS = new String[] {PRODUCT_ID};

    /**
     * Contains ANY serial numbers starting with the product ID for this product
     */
    private final static BaseProduct.ProductSpec[] ANY_SPECS = {BASE_SPEC, PROMO_SPEC};
    
    /**
     * Contains ANY serial numbers starting with the product ID for this product.
     * This is used by getAllSerialNumbers.
     */
    private final static String[] SERIAL_IDS = {PRODUCT_ID, PROMO_ID};

    /**
     * (EVALUATION) This is the product id for the evaluation
     */
    private final static String EVAL_ID = PRODUCT_ID + Base32Util.decodeKeepingOthers("WUATMQWP");
   
    /**
     * The product ids of all activation keys for this product
     */
    private final static String[] ACTIVATION_IDS = {PRODUCT_ID, PROMO_ID, EVAL_ID};

    /**
     * Used for getProductId
     */
    private final static String PRIMARY_ID = PRODUCT_ID;

    /**
     * (Product NAME) The long name for this product
     */
    private final static String NAME = Base32Util.decodeKeepingOthers("UU3TQRPPZKYJTGBBRBQAJ876849200BY"); //$NON-NLS-1$
    
    /**
     * (HTML) This is the description for the product
     */
    private final static String DESCRIPTION = Base32Util.decodeKeepingOthers(
            "UU3TQRPPZKYJTGBBRBQAJ876849200BYTTYU6SMMHMGGQGBEXD7A6636G5E3813ZVXRU8TVRZPWMFFUGEESCBAJ8K6C4Y190WYWWRRNRZQHMTK4HWFHDSB6636E523YYCZXX6V3T4R4PRMUJJGBBUCMAJ8D6F2"); //$NON-NLS-1$
    /**
     * The id of the plugin for this product
     */
    private final static String PLUGIN_ID = Base32Util.decodeKeepingOthers("TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3Q1Q1NWKJHKFMDBBP9J5N573"); //$NON-NLS-1$
    
    /**
     * The ids used to check for the existence of ANY of this product's plugins
     */
    private final static String[] PLUGIN_IDS = {PLUGIN_ID};

    /**
     * The singleton product instance for this class
     */
    private static BaseProduct instance;

    /**
     * Get the singleton product instance for this class
     */
    public static BaseProduct getInstance()
    {
        // Declared as BaseProduct, so callers see no FullEdition-specific methods. Created on the
        // first call.
        if (instance == null) instance = new FullEdition();
        return instance;
    }

    private FullEdition()
    {
        // singleton
    }

    /*
     * Overridden from superclass
     */
    public String getProductId()
    {
        // PRIMARY_ID is the same string as PRODUCT_ID.
        return PRIMARY_ID;
    }

    /*
     * Overridden from superclass
     */
    protected boolean matchesKey(IProductKey key)
    {
        // PROMO_ID and EVAL_ID begin with PRODUCT_ID, so this prefix test covers every activation
        // id.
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
        // While the evaluation window is open, this method, isFullyEnabled and isSerialMissing all
        // return true whatever the license. After it closes, they defer to the superclass.
        return isInEvalWindow() || super.isAtLeastPartiallyEnabled();
    }

    /*
     * Overridden from superclass
     */
    public boolean isFullyEnabled()
    {
        return isInEvalWindow() || super.isFullyEnabled();
    }

    /*
     * Overridden from superclass
     */
    public boolean isSerialMissing()
    {
        // During the window the serial is always reported missing, even alongside full enablement.
        return isInEvalWindow() || super.isSerialMissing();
    }
    
    /**
     * Return <code>true</code> before the end of the evaluation window,
     * unless running as the excluded user.
     */
    private boolean isInEvalWindow()
    {
        // GregorianCalendar months count from zero. The end is midnight local time at the start of
        // that day, and before() excludes it.
        GregorianCalendar end = new GregorianCalendar(2007, 10, 2);
        // Evaluated on every call, so the answer changes at the boundary without a restart.
        final GregorianCalendar now = new GregorianCalendar();
        // The window never applies when the user.name property exactly matches this name, which is
        // compared case-sensitively.
        return now.before(end) && !System.getProperty("user.name").equals("devuser");  //$NON-NLS-1$ //$NON-NLS-2$
    }

    /*
     * Overridden from superclass
     */
    public ISerialNumber[] getAllSerialNumbers()
    {
        return getSerialNumbersFor(SERIAL_IDS);
    }

    /*
     * Overridden from superclass
     */
    public boolean isValid(ISerialNumber number)
    {
        // Accepts both base and promotional serials.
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
        // Same argument order as Standard Edition: promotional spec in its own slot, no free id.
        return createMode(key, BASE_SPECS, PROMO_SPEC, null, EVAL_ID, null, getBuildDate());
    }

    /*
     * Overridden from superclass
     */
    public String getProId()
    {
        // Unlike the other editions' base ids, this is the product id itself, with no suffix.
        return PRODUCT_ID;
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
        // This edition has no related products; returns the shared empty constant.
        return IProduct.EMPTY_PRODUCTS;
    }
}
