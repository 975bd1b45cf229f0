package com.lanrivia.common.licensing.editions;

import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.license2.BaseProduct;

/**
 * <p>This is the Enterprise Edition</p>
 * <p>Accepts base version serial numbers and evaluation and free activation keys.</p>
 */
public class EnterpriseEdition extends BaseProduct
{
    /**
     * The preferred product id (PRO ID)
     */
    private final static String PRODUCT_ID = Base32Util.decodeKeepingOthers("AUBTVRYPPMJHGGVEGCCAH866H4"); //$NON-NLS-1$

    /**
     * (BASE VERSION) This is the product id for base version serial numbers
     */
    private final static String BASE_ID = PRODUCT_ID + Base32Util.decodeKeepingOthers("7U6T1R");
    
    /**
     * (BASE VERSION) Contains serial numbers starting with this product id
     */
    private final static ProductSpec BASE_SPEC = new ProductSpec(BASE_ID, 3);
    
    /**
     * (BASE VERSION) Contains all serial numbers starting with the product ID for this product that are
     * considered base versions. This is used by getAllSerialNumbers.
     */
    private final static String[] SERIAL_IDS = {BASE_ID};
    
    /**
     * (BASE VERSION) Contains serial numbers starting with the product IDs listed in SERIAL_IDS
     */
    private final static ProductSpec[] BASE_SPECS = new ProductSpec[] {BASE_SPEC};
    
    /**
     * (EVALUATION) This is the product id for the evaluation
     */
    private final static String EVAL_ID = PRODUCT_ID + Base32Util.decodeKeepingOthers("WUATMQWP");
   
    /**
     * (FREE) This is the product id for the free version
     */
    private final static String FREE_ID = PRODUCT_ID + Base32Util.decodeKeepingOthers("XU6TRRPP");
   
    /**
     * The product ids of all activation keys for this product
     */
    private final static String[] ACTIVATION_IDS = {BASE_ID, EVAL_ID, FREE_ID};

    /**
     * (Product NAME) The long name for this product
     */
    private final static String NAME = Base32Util.decodeKeepingOthers("AUBTVRYPPMFFGFEETCEAA8F644F2"); //$NON-NLS-1$

    /**
     * (HTML) This is the description for the product
     */
    private final static String DESCRIPTION = Base32Util.decodeKeepingOthers(
            "AUBTVRYPPMFFGFEETCEAA8F644F2"
            + "\uFFFD\uFFFD\uFFFD"
            + "WW1X9VQQMQKKYMVJ1GEESCBAR8D611Y190XYTTUUNR4Q8NWHZHSFQBUBQ9772262J04YUUUVTT5RTPPMUJGGUE99BAJ8K61102D0YYSV9UWSZQQNGGNHRFVDBBP987141311DZUUBV7TVRYPPMFFPFADWC6955N5P462900YTT9USSNQRNVKUHPFQDDBW9J5");

    /**
     * The id of the plugin for this product
     */
    private final static String PLUGIN_ID = Base32Util.decodeKeepingOthers("TV3TZR0M1M3JYGDECCRAC886D422D0"); //$NON-NLS-1$

    /**
     * The alternative plugin id for this product
     */
    private final static String PLUGIN_ID_ALT = Base32Util.decodeKeepingOthers("TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3QPQNN0KNHHFPDBBP9J5K5N3518ZZX"); //$NON-NLS-1$

    /**
     * The ids used to check for the existence of ANY of this product's plugins
     */
    private final static String[] PLUGIN_IDS = {PLUGIN_ID_ALT, PLUGIN_ID};;

    /**
     * The singleton product instance for this class
     */
    private static EnterpriseEdition instance;

    /**
     * Get the singleton product instance for this class
     */
    public static EnterpriseEdition getInstance()
    {
        // Created on the first call and never replaced.
        if (instance == null) instance = new EnterpriseEdition();
        return instance;
    }

    private EnterpriseEdition()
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
        // BASE_ID, EVAL_ID and FREE_ID all extend PRODUCT_ID, so this one prefix test accepts
        // every key kind.
        return key.startsWithIgnoreCase(PRODUCT_ID);
    }

    /*
     * Overridden from superclass
     */
    public String[] getPluginIds()
    {
        // The shared static array, with the alternative id listed first.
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
    public ISerialNumber[] getAllSerialNumbers()
    {
        // Only base-version serials are listed; evaluation and free ids have no serials.
        return getSerialNumbersFor(SERIAL_IDS);
    }

    /*
     * Overridden from superclass
     */
    public boolean isValid(ISerialNumber number)
    {
        return matchesAnySpec(number, BASE_SPECS);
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
        // Temporary keys are always evaluation keys.
        return createActivationKey(EVAL_ID);
    }
    
    /*
     * Overridden from superclass
     */
    protected LicenseResult computeMode()
    {
        // Only delegates, so the behaviour is the superclass's.
        return super.computeMode();
    }

    /*
     * Overridden from superclass
     */
    public LicenseResult getModeFor(IActivationKey key)
    {
        // Unlike TrialProduct and CombinedBundle, this passes a free id, so free keys can yield a
        // mode.
        return createMode(key, BASE_SPECS, null, null, EVAL_ID, FREE_ID, getBuildDate());
    }

    /*
     * Overridden from superclass
     */
    public String getProId()
    {
        // Returns BASE_ID, not the shorter PRODUCT_ID that getProductId gives.
        return BASE_ID;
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
        return FREE_ID;
    }
    
    /*
     * Overridden from superclass
     */
    public boolean isSerialMissing()
    {
        return super.isSerialMissing() || ProductEdition.isAcceptableSerial(getSerialNumber());
    }

    /*
     * Overridden from superclass
     */
    public IProduct[] getRelatedProducts()
    {
        // A new array on each call, holding the ProductEdition singleton.
        return new IProduct[] {ProductEdition.getInstance()};
    }

}
