/*
 * Defines a singleton product that reports itself as both fully and partially enabled but has no
 * serial numbers, activation keys, purchase link or edition ids, so its main content is its list
 * of related products. Callers get it through getInstance, which builds the object on the first
 * call and returns that same object afterwards. Everything not overridden here comes from
 * BaseProduct. Key matching is overridden to reject every key, so no product key is ever
 * attributed to this product.
 */
package com.lanrivia.common.license2;

import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.licensing.full.FullEdition;
import com.lanrivia.common.licensing.editions.EnterpriseEdition;
import com.lanrivia.common.licensing.editions.ProfessionalEdition;
import com.lanrivia.common.licensing.editions.StandardEdition;
import com.lanrivia.common.license.appid.ExpressProduct;
import com.lanrivia.common.license.appid.StandardProduct;
import com.lanrivia.common.license.appid.TrialProduct;
import com.lanrivia.common.product.suite.EclipseSuiteProduct;
import com.lanrivia.common.product.suite.SuiteIdProduct;
import com.lanrivia.common.license.bundle.HelpComposer;
import com.lanrivia.common.license.bundle.RcpPackager;
import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.license.mode.LicenseResultFactory;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;

/**
 * Product that is always enabled and lists the other known products as related.
 */
public class SharedProduct extends BaseProduct
{
    /**
     * Plain literal returned by getProductId; unlike the name and description it is not decoded.
     */
    private static final String SHARED_ID = "Shared";
    
    private static final String NAME = Base32Util.decodeKeepingOthers("AUWTMQ2PMMHJ");
    /**
     * The description is the decoded name followed by a second decoded literal, both computed once
     * during class initialization.
     */
    private static final String DESCRIPTION = NAME+Base32Util.decodeKeepingOthers(
            "SS4T4RZP4MPJFGEETC7768G6C4A2A07YTT8USS3Q5NQKFHFFUD88A9H7J500X06Z4XSSYS0R3P2MEHSGWEGC69Q8A6E4B2E0VV7W7U2SPQ4NHKZHWFRB");

    private static final String LOOKUP_ID = 
        Base32Util.decodeKeepingOthers("TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3QNQYNUKSHSFPDP9S9B7");
    /**
     * getPluginIds hands out this same array object on every call, so writing into the returned
     * array would change what every later caller sees.
     */
    private static final String[] LOOKUP_IDS = { LOOKUP_ID };

    private static SharedProduct INSTANCE = null;
    
    /**
     * The instance is created lazily on the first call, and later calls return the stored object.
     */
    public static SharedProduct getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new SharedProduct();
        }
        return INSTANCE;
    }
    
    private SharedProduct()
    {
    }

    public String getProductId()
    {
        return SHARED_ID;
    }

    /**
     * Returning false for every key means BaseProduct never treats any product key as belonging to
     * this product.
     */
    protected boolean matchesKey(IProductKey key)
    {
        return false;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }

    public String getName()
    {
        return NAME;
    }
    
    public String[] getPluginIds()
    {
        return LOOKUP_IDS;
    }
    public boolean isAtLeastPartiallyEnabled()
    {
        return true;
    }

    public boolean isFullyEnabled()
    {
        return true;
    }

    public String getBuyItNowURL()
    {
        return null;
    }

    public ISerialNumber[] getAllSerialNumbers()
    {
        return ISerialNumber.NONE;
    }

    public boolean isValid(ISerialNumber serialNumber)
    {
        return false;
    }

    public IActivationKey[] getAllActivationKeys()
    {
        return IActivationKey.NONE;
    }

    public IActivationKey newTempActivationKey()
    {
        return null;
    }

    /**
     * The argument is ignored, and the factory's unlicensed result is returned for any key,
     * including null.
     */
    public LicenseResult getModeFor(IActivationKey keyRef)
    {
        return LicenseResultFactory.unlicensed();
    }

    public String getProId()
    {
        return null;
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
        // A new array is built on each call, with eleven entries each fetched through its class's
        // getInstance, so those singletons are created here on first use if nothing else created
        // them.
        return new IProduct[] {
                EnterpriseEdition.getInstance(), ProfessionalEdition.getInstance(), StandardEdition
                    .getInstance(), EclipseSuiteProduct.getInstance(), SuiteIdProduct.getInstance(),
                HelpComposer.getInstance(), RcpPackager.getInstance(), TrialProduct.getInstance(),
                StandardProduct.getInstance(), ExpressProduct.getInstance(),
                FullEdition.getInstance() };
    }
}
