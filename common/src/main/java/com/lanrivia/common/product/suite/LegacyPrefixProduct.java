/*
 * Defines a singleton product that claims keys by case-insensitive prefix rather than by exact id.
 * It has one ProductSpec, used for serial validation and mode building, and no evaluation id, free
 * id or temporary key. It also supplies the marker class name that PrefixKeyProduct and
 * PrefixSuiteProduct obtain by calling this singleton, so changing PARENT_NAME changes the result
 * for all three. Plugin ids come from SuiteProduct.
 */
package com.lanrivia.common.product.suite;

import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.license2.BaseProduct;
import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;

public class LegacyPrefixProduct extends BaseProduct
{
    private static final String ID = Base32Util.decodeKeepingOthers("EUXT0RNPXM3JZFEETCSA88K6J3J2907YWW7U");
    private static final String PRO_ID = ID;

    /**
     * The spec number here is 5; ENTRIES holds only this spec, and isValid and getModeFor check
     * against it.
     */
    private static final ProductSpec PRO_ENTRY = new ProductSpec(PRO_ID, 5);

    private static final ProductSpec[] ENTRIES = { PRO_ENTRY };
    private static final String[] IDS = { PRO_ID };
    private static final String[] EVAL_IDS = { PRO_ID };

    /**
     * Decoded once at class load and returned by getMarkerClassName.
     */
    private static final String PARENT_NAME = Base32Util.decodeKeepingOthers("TV3TZR0M5MPJSGDEPCVAQ866J4H200BY7UYU1S5QNNZKTHBEMDP9P9Q7E5J3517ZXX6T5S4RZPKM1JEGWEHBKA98G6");
    
    private static final String NAME = Base32Util.decodeKeepingOthers("EUXT0RNPXM3JZFEETCSA88K611G1G07Y5WUU5S");
    private static final String DESCRIPTION = NAME
            + Base32Util.decodeKeepingOthers("SSTTARPPJM1JYGEETC77P8T6J4H2006YTT1USS7QNNTKEEYFPDFBR944M533F1EZBXSSUT1R2PHH0H2FXD9969H85611H1J02Y5WWUPPMPHM0KHHEFAAUBQ977J500518ZCXVV6TSRJNJMJJXG");
    
    private static LegacyPrefixProduct INSTANCE;

    public static LegacyPrefixProduct getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new LegacyPrefixProduct();
        }
        return INSTANCE;
    }

    private LegacyPrefixProduct()
    {
    }

    public String getProductId()
    {
        return ID;
    }

    protected boolean matchesKey(IProductKey key)
    {
        // Accepts any key whose text begins with ID, ignoring case, so keys carrying longer ids
        // that extend ID are claimed as well.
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
        // Only the pro spec array is passed; the evaluation spec, evaluation key and other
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

    /**
     * Overrides the BaseProduct hook; the two other prefix products in this package return this
     * same value by calling it.
     */
    protected String getMarkerClassName() 
    {
        return PARENT_NAME;
    }
    
    public IProduct[] getRelatedProducts()
    {
        // A new single-element array on each call, pointing up to SuiteProduct.
        return new IProduct[] {
                SuiteProduct.getInstance() };
    }
}
