/*
 * Defines a singleton product identified by one decoded id, which serves as its product id, its
 * pro id and its only id for serial and activation-key lookups. That id is paired with a single
 * ProductSpec used both to validate serial numbers and to build the license mode. The product has
 * no evaluation or free id and issues no temporary activation keys. Plugin ids are borrowed from
 * SuiteProduct, and the three enablement checks combine a local suite test with the BaseProduct
 * answer.
 */
package com.lanrivia.common.product.suite;

import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.license2.BaseProduct;
import com.lanrivia.common.license.bundle.CombinedBundle;
import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;

public class EclipseSuiteProduct extends BaseProduct
{
    private static final String ID = Base32Util.decodeKeepingOthers("EUXT0RNPXM3JZFEETCSA88K6K3N1GZ");
    private static final String PRO_ID = ID;

    /**
     * The single spec pairs the id with 2, and the ENTRIES array that holds it drives both isValid
     * and getModeFor.
     */
    private static final ProductSpec PRO_ENTRY = new ProductSpec(PRO_ID, 2);

    private static final ProductSpec[] ENTRIES = { PRO_ENTRY };
    private static final String[] IDS = { PRO_ID };
    private static final String[] EVAL_IDS = { PRO_ID };

    private static final String NAME = Base32Util.decodeKeepingOthers("EUXT0RNPXM3JZFEETCSA88K611H1KZEX");
    private static final String DESCRIPTION = NAME
            + Base32Util.decodeKeepingOthers("SSRT4RPPGK0JGGVE9969H8561122K0YYUWAU7SQQ2NGGYH2FUDTB99F722A311GZXX2VQQ7RYPRM0JDDWECCRAQ8M61132A0BYTT8TRR2PJJFJTHEFAATAV8Q62202X0DZXXUVQQ7R3PMMYJDDJENCSA88K654Y1Y0YYAW");
    
    private static EclipseSuiteProduct INSTANCE;

    public static EclipseSuiteProduct getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new EclipseSuiteProduct();
        }
        return INSTANCE;
    }

    private EclipseSuiteProduct()
    {
    }

    public String getProductId()
    {
        return ID;
    }

    /**
     * Matches only a key whose product id equals ID apart from letter case; a longer id that
     * merely starts with ID does not match, unlike the prefix-matched products in this package.
     */
    protected boolean matchesKey(IProductKey key)
    {
        return key.getProductId().equalsIgnoreCase(ID);
    }

    public String[] getPluginIds()
    {
        // Delegates to SuiteProduct, so both products report the same plugin ids.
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

    public boolean isAtLeastPartiallyEnabled()
    {
        // isSuiteEnabled always returns false, so this check and the two below each return the
        // BaseProduct result.
        return isSuiteEnabled() || super.isAtLeastPartiallyEnabled();
    }

    public boolean isFullyEnabled()
    {
        return isSuiteEnabled() || super.isFullyEnabled();
    }

    public boolean isSerialMissing()
    {
        return isSuiteEnabled() || super.isSerialMissing();
    }

    private boolean isSuiteEnabled()
    {
        return false;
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
        // Only the pro entries are passed; the evaluation spec, evaluation key and the two other
        // optional arguments are null, and the build date comes from BaseProduct.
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
        // A fresh array on each call holding the CombinedBundle and SuiteProduct singletons.
        return new IProduct[] {
                CombinedBundle.getInstance(),
                SuiteProduct.getInstance() };
    }
}
