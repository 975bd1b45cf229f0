/*
 * Defines a singleton product that claims keys by case-insensitive prefix. It has one ProductSpec,
 * used for validation and mode building, and no evaluation id, free id or temporary key. The
 * marker class name is not stored here but fetched from LegacyPrefixProduct, and plugin ids are
 * fetched from SuiteProduct, so both values follow those classes. It lists SuiteIdProduct and
 * LegacyPrefixProduct as related.
 */
package com.lanrivia.common.product.suite;

import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.license2.BaseProduct;
import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;

public class PrefixKeyProduct extends BaseProduct
{
    private static final String ID = Base32Util.decodeKeepingOthers("EUXT0RNPXM3JZFEETCSA88K6K3M2407YYW8T8SZQXNKKXH");
    private static final String PRO_ID = ID;

    /**
     * The spec number here is 7; ENTRIES holds only this spec, and isValid and getModeFor check
     * against it.
     */
    private static final ProductSpec PRO_ENTRY = new ProductSpec(PRO_ID, 7);

    private static final ProductSpec[] ENTRIES = { PRO_ENTRY };
    private static final String[] IDS = { PRO_ID };
    private static final String[] EVAL_IDS = { PRO_ID };

    private static final String NAME = Base32Util.decodeKeepingOthers("EUXT0RNPXM3JZFEETCSA88K611H1J02Y5WWUPP4P4NVKTHFFTD");
    private static final String DESCRIPTION = NAME + Base32Util.decodeKeepingOthers("SSTTARPPJM1JYGEETC77P8T6J4H2006YTT1USS7QNNTKEEYFPDFBR944M533F1EZBXSSUT1R2PHH0H1GJENCCA553503G200XYTTAU6SQQ1NGGNHRFVDBBP987141311DZ");
    
    private static PrefixKeyProduct INSTANCE;

    public static PrefixKeyProduct getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new PrefixKeyProduct();
        }
        return INSTANCE;
    }

    private PrefixKeyProduct()
    {
    }

    public String getProductId()
    {
        return ID;
    }

    protected boolean matchesKey(IProductKey key)
    {
        // Prefix match ignoring case: a key is claimed whenever its text starts with ID, even if
        // more characters follow.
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
        // Only the pro spec array is passed; the four optional arguments are null, and the build
        // date comes from BaseProduct.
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
        // Calls the protected method on LegacyPrefixProduct, which is allowed because both classes
        // share a package; this also creates that singleton if it does not exist yet.
        return LegacyPrefixProduct.getInstance().getMarkerClassName();
    }
    
    public IProduct[] getRelatedProducts()
    {
        // A new array on each call, holding the SuiteIdProduct and LegacyPrefixProduct singletons
        // in that order.
        return new IProduct[] {
                SuiteIdProduct.getInstance(),
                LegacyPrefixProduct.getInstance()};
    }
}
