/*
 * Defines the express licensing singleton, which works like the enterprise product but with its
 * own three id prefixes and versions. Its current id is both the only prefix it claims for product
 * keys and the stem of its eval id. Serial lookup and validation accept all three ids, but
 * activation keys are searched only under the current and eval ids. Answers the base class
 * resolves to the suite are reported as this product. Unlike EnterpriseProduct, it does not
 * override getBuild.
 */
package com.lanrivia.common.license.appid;

import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.license2.BaseProduct;

public class ExpressProduct extends BaseProduct
{
    private static final String proId = Base32Util.decodeKeepingOthers( "UU3TQRPPZKYJTGTDKCTAP8J50382" );
    /**
     * Version 8 is shared with expressIdRecord; legacyIdRecord carries 9.
     */
    private static final ProductSpec proIdRecord = new ProductSpec( proId, 8 );

    private static final String expressIdEntry = Base32Util.decodeKeepingOthers( "UU3TQRPPZKYJTGBCECEAF8A6K4P2" );
    private static final ProductSpec expressIdRecord = new ProductSpec( expressIdEntry, 8 );

    private static final String legacyIdEntry = Base32Util.decodeKeepingOthers( "UU3TQRPPZKYJTGCDVCEAF856" );
    private static final ProductSpec legacyIdRecord = new ProductSpec( legacyIdEntry, 9 );

    private static final ProductSpec[] proIdRecords = new ProductSpec[] { proIdRecord, expressIdRecord, legacyIdRecord };
    /**
     * Kept in step with proIdRecords: the same three ids in the same order, used for serial lookup
     * rather than validation.
     */
    private static final String[]      proIds        = new String[]      { proId, expressIdEntry, legacyIdEntry };

    private static final String evalId = proId + Base32Util.decodeKeepingOthers( "WUATMQWP" );
    /**
     * Only proId and evalId are searched, so activation keys stored under expressIdEntry or
     * legacyIdEntry are not returned by getAllActivationKeys, even though serials under those ids
     * pass isValid.
     */
    private static final String[] activationIds = new String[] { proId, evalId };

    private static final String primaryId          = proId;
    private static final String productName        = Base32Util.decodeKeepingOthers( "UU3TQRPPZKYJTGBBRBHAR8M6G3Y160" );
    private static final String productDescription = productName + Base32Util.decodeKeepingOthers( "\ufffd\ufffd\ufffdRRWS4QJJFJEETFQDWB99M765K381WWTW4VSTNNPPGKZJ3GRCUCMAJ6P6J422XXXYWWBUSSXQYNXKHHVFAATBK9H7C5U2A10Z7X8VQQQRPP1MPJJGQE99NA47N6K422D07YAW3SPP4QYNTK0HXFHDNBJ9N7E300118Z0XRU2TPRPPKMFFDFUEPCVAP866H4ZZH02YWWCU6SMMHMVKGHCCDDMBC936E51311YZUU1UPS8RJNHHUJCFYEGCCA47N684C2909W" );

    private static final String fallbackId  = Base32Util.decodeKeepingOthers( "TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3QKP2N0KNHWFVDP99957C573C1DZXX6T9TVR" );
    private static final String[] fallbackIds = new String[] { fallbackId };


    private static ExpressProduct instance;
    public static ExpressProduct getInstance()
    {
        if( instance == null ) instance = new ExpressProduct();
        return instance;
    }

    private ExpressProduct()
    {
    }


    public String getProductId()
    {
        return primaryId;
    }


    protected boolean matchesKey( final IProductKey key )
    {
        // Only the primary id (which is proId) is checked, so keys starting with expressIdEntry or
        // legacyIdEntry are not claimed here; eval keys still match because evalId begins with
        // proId.
        return key.startsWithIgnoreCase( primaryId );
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


    public IProduct getMostEncompassingFullyEnabledPurchasableProduct()
    {
        // When the base class resolves to the suite singleton, this product is reported in its
        // place.
        final IProduct product = super.getMostEncompassingFullyEnabledPurchasableProduct();
        // the suite is reported as this product
        return product == SuiteProduct.getInstance() ? this : product;
    }


    public IProduct getMostEncompassingBestEnabledPurchasableProduct()
    {
        final IProduct product = super.getMostEncompassingBestEnabledPurchasableProduct();
        // the suite is reported as this product
        return product == SuiteProduct.getInstance() ? this : product;
    }


    public ISerialNumber[] getAllSerialNumbers()
    {
        return getSerialNumbersFor( proIds );
    }


    public boolean isValid( final ISerialNumber key )
    {
        // A serial is valid if it matches any of the three specs, including the legacy one at
        // version 9.
        return matchesAnySpec( key, proIdRecords );
    }


    public IActivationKey[] getAllActivationKeys()
    {
        return getActivationKeysFor( activationIds );
    }


    public IActivationKey newTempActivationKey()
    {
        return createActivationKey( evalId );
    }


    public LicenseResult getModeFor( final IActivationKey key )
    {
        // Mode is derived from the three purchase specs with evalId; no legacy spec is passed
        // separately.
        return createMode( key, proIdRecords, null, null, evalId, null, getBuildDate() );
    }


    public String getProId()
    {
        return proId;
    }


    public String getEvalId()
    {
        return evalId;
    }


    public String getFreeId()
    {
        return null;
    }


    public IProduct[] getRelatedProducts()
    {
        // A new array is built on each call, naming only the suite singleton.
        return new IProduct[] { SuiteProduct.getInstance() };
    }
}
