/*
 * Defines a singleton product that claims keys by case-insensitive prefix. It has a single
 * ProductSpec for serial validation and mode building, and no evaluation id, free id or temporary
 * key. Its marker class name is taken from LegacyPrefixProduct and its plugin ids from
 * SuiteProduct, so editing those classes changes what this one reports. It lists
 * EclipseSuiteProduct and LegacyPrefixProduct as related.
 */
package com.lanrivia.common.product.suite;

import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.license2.BaseProduct;
import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;

public class PrefixSuiteProduct extends BaseProduct
{
    private static final String ID = Base32Util.decodeKeepingOthers("EUXT0RNPXM3JZFEETCSA88K6K3N1GZCXCW3U1SQQ1N");
    private static final String PRO_ID = ID;

    /**
     * The spec number here is 6; ENTRIES holds only this spec, and isValid and getModeFor check
     * against it.
     */
    private static final ProductSpec PRO_ENTRY = new ProductSpec(PRO_ID, 6);

    private static final ProductSpec[] ENTRIES = { PRO_ENTRY };
    private static final String[] IDS = { PRO_ID };
    private static final String[] EVAL_IDS = { PRO_ID };

    private static final String NAME = Base32Util.decodeKeepingOthers("EUXT0RNPXM3JZFEETCSA88K611H1KZEXTT8T8SZQXNKKXH");
    private static final String DESCRIPTION = NAME
            + Base32Util.decodeKeepingOthers("SSTTARPPJM1JYGEETC77P8T6J4H2006YTT1USS7QNNTKEEYFPDFBR944M533F1EZBXSSUT1R2PHH0H2FXD997947M64412XXEYAWUU5SMMSNVKZHFFTDCB585755H3");
    
    private static PrefixSuiteProduct INSTANCE;

    public static PrefixSuiteProduct getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new PrefixSuiteProduct();
        }
        return INSTANCE;
    }

    private PrefixSuiteProduct()
    {
    }

    public String getProductId()
    {
        return ID;
    }

    protected boolean matchesKey(IProductKey key)
    {
        // Any key whose text begins with ID, ignoring case, is claimed, including keys whose ids
        // extend ID.
        return key.startsWithIgnoreCase(ID);
    }

    public String[] getPluginIds()
    {
        return SuiteProduct.getInstance().getPluginIds();
    }

    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }

    public ISerialNumber[] getAllSerialNumbers()
    {
        return this.getSerialNumbersFor(IDS);
    }

    public boolean isValid(ISerialNumber serialNumber)
    {
        return matchesAnySpec(serialNumber, ENTRIES);
    }

    public IActivationKey[] getAllActivationKeys()
    {
        return this.getActivationKeysFor(EVAL_IDS);
    }

    public IActivationKey newTempActivationKey()
    {
        return null;
    }

    public LicenseResult getModeFor(IActivationKey keyRef)
    {
        // Only the pro spec array is passed; the evaluation spec, evaluation key and the two other
        // optional arguments are null.
        return createMode(keyRef, ENTRIES, null, null, null, null, getBuildDate());
    }

    public String getProId()
    {
        return PRO_ID;
    }

    public String getEvalId()
    {
        return null;
    }

    public String getFreeId()
    {
        return null;
    }

    protected String getMarkerClassName() 
    {
        // Returns the same value as LegacyPrefixProduct by calling its protected method from
        // within the same package, which creates that singleton on first use.
        return LegacyPrefixProduct.getInstance().getMarkerClassName();
    }
    
    public IProduct[] getRelatedProducts()
    {
        // A fresh array on each call holding the EclipseSuiteProduct and LegacyPrefixProduct
        // singletons.
        return new IProduct[] {
                EclipseSuiteProduct.getInstance(),
                LegacyPrefixProduct.getInstance() };
    }
}
