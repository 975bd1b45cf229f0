package com.lanrivia.common.licensing.editions;

import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.license.bundle.CombinedBundle;
import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.license2.BaseProduct;

/**
 * <p>This is the Professional Edition</p>
 * <p>Accepts base version serial numbers and evaluation and free activation keys.</p>
 */
public class ProfessionalEdition extends BaseProduct
{
    /**
     * The preferred product id (PRO ID)
     */
    private final static String PRODUCT_ID = Base32Util.decodeKeepingOthers("AUCS7QPNMMZJMGGENCAAN8"); //$NON-NLS-1$

    /**
     * (BASE VERSION) This is the product id for base version serial numbers
     */
    private final static String BASE_ID = PRODUCT_ID + Base32Util.decodeKeepingOthers("7U6T1R");
    
    /**
     * (BASE VERSION) Contains serial numbers starting with this product id
     */
    private final static BaseProduct.ProductSpec BASE_SPEC = new ProductSpec(BASE_ID, 4);
    
    /**
     * (BASE VERSION) Contains serial numbers starting with any of the following product IDs
     */
    private final static BaseProduct.ProductSpec[] BASE_SPECS = new BaseProduct.ProductSpec[] {BASE_SPEC};
    
    /**
     * (BASE VERSION) Contains all serial numbers starting with the product ID for this product that are
     * considered base versions. This is used by getAllSerialNumbers.
     */
    private final static String[] SERIAL_IDS = {BASE_ID};
    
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
    private final static String NAME = Base32Util.decodeKeepingOthers("AUCS7QKKMKJJXGJEECKA88K6"); //$NON-NLS-1$
    
    /**
     * (HTML) This is the description for the product
     */
    private final static String DESCRIPTION = Base32Util.decodeKeepingOthers(
            "AUCS7QKKMKJJXGJEECKA88K6"
            + "\uFFFD\uFFFD\uFFFD"
            + "0051DZUURUQQ2RZP5MJJWGFEVCHA5525D412XXYYSV8UCS0N3NWKUFYFUDBB66A6P482YYYZXX9VXTTRYPMMYJDDFEPCQA5546H422WZDY0W3UUSMMSNVKZHFFTDCB585755H3YYFZBXZV2TTRKKNKGJQGJEQCRA8833K3N1GZVVBWUUQSTQXNWKRHSFFDYBM7"); //$NON-NLS-1$
    /**
     * The id of the plugin for this product
     */
    private final static String PLUGIN_ID = Base32Util.decodeKeepingOthers("TV3TZR0M1M3JYGDECCRAC886D422D0"); //$NON-NLS-1$

    /**
     * The alternative plugin id for this product
     */
    private final static String PLUGIN_ID_ALT = Base32Util.decodeKeepingOthers("TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3QPQNN0KNHHFPDBBP9J5J513C1"); //$NON-NLS-1$

    /**
     * The ids used to check for the existence of ANY of this product's plugins
     */
    private final static String[] PLUGIN_IDS = {PLUGIN_ID_ALT, PLUGIN_ID};;

    /**
     * The singleton product instance for this class
     */
    private static ProfessionalEdition instance;

    /**
     * Get the singleton product instance for this class
     */
    public static ProfessionalEdition getInstance()
    {
        // Created on the first call. ProductEdition.isAcceptableSerial compares against this
        // object by identity, so there must be only one instance.
        if (instance == null) instance = new ProfessionalEdition();
        return instance;
    }

    private ProfessionalEdition()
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
        // BASE_ID, EVAL_ID and FREE_ID all begin with PRODUCT_ID, so this prefix test covers every
        // activation id.
        return key.startsWithIgnoreCase(PRODUCT_ID);
    }

    /*
     * Overridden from superclass
     */
    public String[] getPluginIds()
    {
        // The alternative id comes first. The array is shared, so callers must not modify it.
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
        return getSerialNumbersFor(SERIAL_IDS);
    }

    /*
     * Overridden from superclass
     */
    public boolean isValid(ISerialNumber number)
    {
        // Only the base spec is checked; evaluation and free ids are not serial specs.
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
        // Temporary keys are always created with the evaluation id.
        return createActivationKey(EVAL_ID);
    }
    
    /*
     * Overridden from superclass
     */
    public LicenseResult getModeFor(IActivationKey key)
    {
        // Same argument order as Product Edition: no promotional spec, with both evaluation and
        // free ids.
        return createMode(key, BASE_SPECS, null, null, EVAL_ID, FREE_ID, getBuildDate());
    }

    /*
     * Overridden from superclass
     */
    public String getProId()
    {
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
        // Applies Product Edition's acceptance rule, so a serial that rule accepts also counts as
        // missing here.
        return super.isSerialMissing() || ProductEdition.isAcceptableSerial(getSerialNumber());
    }

    /*
     * Overridden from superclass
     */
    public IProduct[] getRelatedProducts()
    {
        // Builds a new array on each call, listing the bundle before the Product Edition
        // singleton.
        return new IProduct[] {CombinedBundle.getInstance(), ProductEdition.getInstance()};
    }
    
}
