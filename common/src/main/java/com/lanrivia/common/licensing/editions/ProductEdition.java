package com.lanrivia.common.licensing.editions;

import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.license2.BaseProduct;

/**
 * <p>This is the Product Edition</p>
 * <p>Accepts base version serial numbers and evaluation and free activation keys.</p>
 */
public class ProductEdition extends BaseProduct
{
    /**
     * The preferred product id (PRO ID)
     */
    private final static String PRODUCT_ID = Base32Util.decodeKeepingOthers("EUXT0RNPXM3JEFXEGCHA7866H4"); //$NON-NLS-1$

    /**
     * (BASE VERSION) This is the product id for base version serial numbers
     */
    private final static String BASE_ID = PRODUCT_ID + Base32Util.decodeKeepingOthers("7U6T1R");
    
    /**
     * (BASE VERSION) Contains serial numbers starting with this product id
     */
    private final static ProductSpec BASE_SPEC = new ProductSpec(BASE_ID, 7);
    
    /**
     * (BASE VERSION) Contains serial numbers starting with any of the following product IDs
     */
    private final static ProductSpec[] BASE_SPECS = new ProductSpec[] {BASE_SPEC};
    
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
    private final static String NAME = Base32Util.decodeKeepingOthers("EUXT0RNPXM3JEFXEGCHA7866H4"); //$NON-NLS-1$

    /**
     * (HTML) This is the description for the product
     */
    private final static String DESCRIPTION = Base32Util.decodeKeepingOthers(
            "EUXT0RNPXM3JEFXEGCHA7866H4"
            + "\uFFFD\uFFFD\uFFFD"
            + "YYBYAX5VQQVR3PHHEHDDSEPCVA88K654J270VVSV3URSMMNNFJYH2FQBTBK9H5N5H311WW0WCUYSNNNPMMZJMGGENCAAN83354C2D0VVUW7USSKP3NQKTHHFAAFBJ9P755G321VYVXVV7TNN5P1MPJSGGE99B968D684D2E0YYTT9TBR6PJJWKXHCCKC7AT93622J2K13Z6XXVQQ6RPPJMNJSGREKCMAA8T6F2ZZ5ZDYTTYU6SMMHMGGYHYFRDBBP9N755J3YY9ZYXSSQS1R4PQMFFYF0DVB778766J462207YWW7UPPKPXNJKEEXEYDFBJ997223211DZ1XXV2TRR2P");

    /**
     * The id of the plugin for this product
     */
    private final static String PLUGIN_ID = Base32Util.decodeKeepingOthers("TV3TZR0M1M3JYGDECCRAC886D422D0"); //$NON-NLS-1$

    /**
     * The alternative plugin id for this product
     */
    private final static String PLUGIN_ID_ALT = Base32Util.decodeKeepingOthers("TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3QPQNN0KNHHFPDBBP9J535D3E1ZZ"); //$NON-NLS-1$

    /**
     * The ids used to check for the existence of ANY of this product's plugins
     */
    private final static String[] PLUGIN_IDS = {PLUGIN_ID_ALT, PLUGIN_ID};;

    /**
     * Serial number text that isAcceptableSerial rejects
     */
    private final static String EXCLUDED_TEXT_1 = Base32Util.decodeKeepingOthers("7U6T1RZM0J3G"); //$NON-NLS-1$

    /**
     * Serial number text that isAcceptableSerial rejects
     */
    private final static String EXCLUDED_TEXT_2 = Base32Util.decodeKeepingOthers("7U6T1RZM0J4G"); //$NON-NLS-1$

    /**
     * The singleton product instance for this class
     */
    private static ProductEdition instance;

    /**
     * Get the singleton product instance for this class
     */
    public static ProductEdition getInstance()
    {
        // Created on the first call. isAcceptableSerial compares products with !=, so this must
        // stay the only instance.
        if (instance == null) instance = new ProductEdition();
        return instance;
    }

    private ProductEdition()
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
        // BASE_ID, EVAL_ID and FREE_ID all begin with PRODUCT_ID, so this single prefix test
        // covers every id in ACTIVATION_IDS.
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
        // Only base-version serials are valid. The evaluation and free ids are used for activation
        // keys, not as serial specs.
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
        // Arguments are the base specs, null for the promotional spec and for the next slot, then
        // the evaluation and free ids. The other editions pass their arguments in the same order.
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
        // The serial also counts as missing when the current serial passes isAcceptableSerial. If
        // that serial is null, only the superclass answer decides.
        return super.isSerialMissing() || isAcceptableSerial(getSerialNumber());
    }
    
    /**
     * Return <code>true</code> if the specified serial should be accepted for Product Edition
     */
    public static boolean isAcceptableSerial(ISerialNumber number)
    {
        // A null serial is never acceptable.
        if (number == null) return false;
        IProduct product = number.getProduct();
        // Only serials owned by this, the Professional or the Enterprise singleton pass. The
        // identity test relies on each getInstance returning one shared object.
        if (product != getInstance() 
            && product != ProfessionalEdition.getInstance()
            && product != EnterpriseEdition.getInstance())
            return false;
        String text = number.getText();
        // Serials without text are rejected.
        if (text == null) return false;
        // indexOf > 0 rejects only when the excluded text occurs after the first character. Text
        // that starts with the excluded text has index 0 and passes this check.
        if (text.indexOf(EXCLUDED_TEXT_1) > 0) return false;
        if (text.indexOf(EXCLUDED_TEXT_2) > 0) return false;
        return true;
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
