/*
 * Defines a placeholder product that owns no license material: it claims no product key, lists no
 * serial numbers or activation keys, and rejects every serial. Asking for a mode always yields
 * LicenseResultFactory.unlicensed(), whatever key is given. It still has a primary id, name,
 * description and plugin id. It reports the standard, Eclipse-suite and suite-id singletons as
 * related products.
 */
package com.lanrivia.common.license.appid;

import com.lanrivia.common.license.mode.LicenseResultFactory;
import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.license2.BaseProduct;
import com.lanrivia.common.product.suite.EclipseSuiteProduct;
import com.lanrivia.common.product.suite.SuiteIdProduct;

public class UnlicensedProduct extends BaseProduct
{
    /**
     * Unlike the other products, there is no proId, eval id or ProductSpec; this id serves only as
     * the product id.
     */
    private static final String primaryId = Base32Util.decodeKeepingOthers( "UU3TQRPPKKVJ0GEESC69A866" );

    private static final String productName        = Base32Util.decodeKeepingOthers( "UU3TQRPPHHHHTGYECCQA478644" );
    private static final String productDescription = productName + Base32Util.decodeKeepingOthers( "SSRT1RYP2MEHMGQETC77K8G6P422D0ZYCW1UPP5QYNWKRHWFAATBC936M50091ZZTW9V9T4RPPHH3JKGADUC77K866H402007YBWQTUSQQJJWKJHCCBDNB89772273F1WWUWVVXT0RRPHHJJ2GEEACTAQ86634ZZ108Y9WRRNRMMQNQK1HFFPD88Q977J57311DZUU5VUTNN4PMMZJYGVEQA" );

    private static final String fallbackId  = Base32Util.decodeKeepingOthers( "TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3QKP2N0KNHWFVDP99957C573C1DZXX6TRT1R6PMMYJCFGECC" );
    private static final String[] fallbackIds = new String[] { fallbackId };


    private static UnlicensedProduct instance;
    public static UnlicensedProduct getInstance()
    {
        if( instance == null ) instance = new UnlicensedProduct();
        return instance;
    }

    private UnlicensedProduct()
    {
    }


    public String getProductId()
    {
        return primaryId;
    }


    protected boolean matchesKey( final IProductKey key )
    {
        // No key is ever claimed, so BaseProduct's key matching never attributes a key to this
        // product.
        return false;
    }


    public String[] getPluginIds()
    {
        return fallbackIds;
    }


    public String getName()
    {
        return productName;
    }


    public String getDescription()
    {
        return productDescription;
    }


    public ISerialNumber[] getAllSerialNumbers()
    {
        // The shared NONE constant is returned instead of a lookup, since there are no ids to
        // search.
        return ISerialNumber.NONE;
    }


    public boolean isValid( final ISerialNumber key )
    {
        return false;
    }


    public IActivationKey[] getAllActivationKeys()
    {
        return IActivationKey.NONE;
    }


    public IActivationKey newTempActivationKey()
    {
        // Returns null, not a key; with no eval id there is nothing to build a temporary key from,
        // so callers must handle null.
        return null;
    }


    public LicenseResult getModeFor( final IActivationKey key )
    {
        // The key argument is ignored; every call yields the unlicensed result.
        return LicenseResultFactory.unlicensed();
    }


    public String getProId()
    {
        // All three id getters return null, which matches the lack of any purchase, eval or free
        // id.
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
        // A new array is built on each call, naming three related singletons, two of them from the
        // product.suite package.
        return new IProduct[] { StandardProduct.getInstance(), EclipseSuiteProduct.getInstance(), SuiteIdProduct.getInstance() };
    }
}
