/*
 * Defines a singleton product that claims a key only when the key's product id equals its decoded
 * id, ignoring case. One ProductSpec, with that same id, serves serial validation and license-mode
 * building. The product has no evaluation id, free id or temporary activation key. Plugin ids are
 * borrowed from SuiteProduct, which is also its only related product.
 */
package com.lanrivia.common.product.suite;

import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.license2.BaseProduct;
import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;

public class SuiteIdProduct extends BaseProduct
{
    private static final String ID = Base32Util.decodeKeepingOthers("EUXT0RNPXM3JZFEETCSA88K6K3M2407YYW");
    private static final String PRO_ID = ID;

    /**
     * The spec number here is 3; ENTRIES holds only this spec, and isValid and getModeFor check
     * against it.
     */
    private static final ProductSpec PRO_ENTRY = new ProductSpec(PRO_ID, 3);

    private static final ProductSpec[] ENTRIES = { PRO_ENTRY };
    private static final String[] IDS = { PRO_ID };
    private static final String[] EVAL_IDS = { PRO_ID };

    private static final String NAME = Base32Util.decodeKeepingOthers("EUXT0RNPXM3JZFEETCSA88K611H1J02Y5WWU");
    private static final String DESCRIPTION = NAME
            + Base32Util.decodeKeepingOthers("SSRT4RPPGK0JGGVE9969H8561122K0YYUWAU7SQQ2NGGYH2FUDTB99F722A311GZXX2VQQ7RYPRM0JDDWECCRAQ8M61132A0BYTT9TASUQXNNKEECE9CSB996722K3F1ZZAXSSXT0R4PMMYJHGADACAAP8");
    
    private static SuiteIdProduct INSTANCE;

    public static SuiteIdProduct getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new SuiteIdProduct();
        }
        return INSTANCE;
    }

    private SuiteIdProduct()
    {
    }

    public String getProductId()
    {
        return ID;
    }

    protected boolean matchesKey(IProductKey key)
    {
        // This is an exact comparison of the whole product id, so a key whose id only starts with
        // ID is not matched here, while the prefix-based products in this package would accept it.
        return key.getProductId().equalsIgnoreCase(ID);
    }
    
    public String[] getPluginIds()
    {
        // Delegates to SuiteProduct, so this product and SuiteProduct report identical plugin ids.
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
        // Only the pro spec array is passed; the optional arguments are null, and the build date
        // comes from BaseProduct.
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

    public IProduct[] getRelatedProducts()
    {
        // A new single-element array on each call, pointing to SuiteProduct.
        return new IProduct[] {
                SuiteProduct.getInstance() };
    }
}
