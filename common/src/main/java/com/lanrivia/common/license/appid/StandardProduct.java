/*
 * Defines a single-id licensing singleton: one id at version 4 serves as primary id, key prefix,
 * serial-lookup id and validation spec. The eval id extends it for temporary activation keys and
 * mode creation. getInstance returns the instance typed as BaseProduct. The only related product
 * it reports is the enterprise singleton.
 */
package com.lanrivia.common.license.appid;

import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.license2.BaseProduct;

public class StandardProduct extends BaseProduct
{
    private static final String proId = Base32Util.decodeKeepingOthers( "WURTYRTPYMZJGGTDSCMAR766J4H2" );
    /**
     * Version 4 is the only spec this product validates serials and derives modes against.
     */
    private static final ProductSpec proIdRecord = new ProductSpec( proId, 4 );

    private static final ProductSpec[] proIdRecords = new ProductSpec[] { proIdRecord };
    private static final String[]      proIds        = new String[]      { proId };

    private static final String evalId = proId + Base32Util.decodeKeepingOthers( "WUATMQWP" );
    /**
     * Activation keys are searched under the purchase id and its eval extension.
     */
    private static final String[] activationIds = new String[] { proId, evalId };

    private static final String primaryId          = proId;
    private static final String productName        = Base32Util.decodeKeepingOthers( "WURTYRTPYMZJGGTDSCMA55P544G2F0" );
    /**
     * Decoded as one whole string, rather than built as name plus suffix the way EnterpriseProduct
     * builds its description.
     */
    private static final String productDescription = Base32Util.decodeKeepingOthers( "WURTYRTPYMZJGGTDSCMA55P544G2F0\ufffd\ufffd\ufffdUUZV7TNNJNHHWJTGZECCQA98P6B4ZZWZ7YVWRRSSKP2N6KUFXFQDN9S9N7550001ZZEXVV0T1R0PMMYJDDWEPCMAF8X5D432A0BYTT9USS4Q3NGGKHFFPDBBP936M573B18Z8V" );

    private static final String fallbackId  = Base32Util.decodeKeepingOthers( "TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3QKP2N0KNHWFVDP99957C573C1DZXX6TYT7RYPRM0J" );
    private static final String[] fallbackIds = new String[] { fallbackId };


    /**
     * Declared as BaseProduct, so callers of getInstance that need StandardProduct's own type must
     * cast.
     */
    private static BaseProduct instance;
    public static BaseProduct getInstance()
    {
        if( instance == null ) instance = new StandardProduct();
        return instance;
    }

    private StandardProduct()
    {
    }


    public String getProductId()
    {
        return primaryId;
    }


    protected boolean matchesKey( final IProductKey key )
    {
        // Eval keys also match, because evalId begins with proId.
        return key.startsWithIgnoreCase( proId );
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
        return getSerialNumbersFor( proIds );
    }


    public boolean isValid( final ISerialNumber key )
    {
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
        // The single spec and evalId are the only inputs to the mode; the remaining slots stay
        // null.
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
        // A new array is built on each call, naming the enterprise singleton.
        return new IProduct[] { EnterpriseProduct.getInstance() };
    }

}
