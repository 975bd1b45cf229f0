/*
 * Defines a single-id licensing singleton with the same shape as StandardProduct, but with its own
 * id at version 3. That id is the key prefix, serial-lookup id and validation spec, and the eval
 * id extends it for temporary activation keys and mode creation. getInstance returns the instance
 * typed as BaseProduct. The only related product it reports is the enterprise singleton.
 */
package com.lanrivia.common.license.appid;

import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.license2.BaseProduct;

public class TrialProduct extends BaseProduct
{
    private static final String proId = Base32Util.decodeKeepingOthers( "WURTYRTPYMZJGGTDSCMA56P63462F0" );
    /**
     * Version 3 is the only spec used for serial validation and mode creation.
     */
    private static final ProductSpec proIdRecord = new ProductSpec( proId, 3 );

    private static final ProductSpec[] proIdRecords = new ProductSpec[] { proIdRecord };
    private static final String[]      proIds        = new String[]      { proId };

    private static final String evalId = proId + Base32Util.decodeKeepingOthers( "WUATMQWP" );
    /**
     * Activation keys are searched under the purchase id and its eval extension.
     */
    private static final String[] activationIds = new String[] { proId, evalId };

    private static final String primaryId          = proId;
    /**
     * The description's decoded form begins with the same encoded run as the name, decoded as one
     * string rather than concatenated.
     */
    private static final String productName        = Base32Util.decodeKeepingOthers( "WURTYRTPYMZJGGTDSCMA5534M41240DY" );
    private static final String productDescription = Base32Util.decodeKeepingOthers( "WURTYRTPYMZJGGTDSCMA5534M41240DY\ufffd\ufffd\ufffdSSXT5RKKGKFFUGREXCAAN876M492XXUX5WTUPPQQHM0K4HSDVDNBK7Q7K533YYYZXXCVTTYRZPYMJJWGBBUCMAJ8D6V3B2108Y9WRRQS0QMNKKEEBEWDABD9P795C331WWTW4VSTNNXPMM0JWGJEACRAK6" );

    private static final String fallbackId  = Base32Util.decodeKeepingOthers( "TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3QKP2N0KNHWFVDP99957C573C1DZXX6TPS0RJNUM5JXGJETC" );
    private static final String[] fallbackIds = new String[] { fallbackId };


    /**
     * Typed as BaseProduct, so getInstance hands back the base type.
     */
    private static BaseProduct instance;
    public static BaseProduct getInstance()
    {
        if( instance == null ) instance = new TrialProduct();
        return instance;
    }

    private TrialProduct()
    {
    }


    public String getProductId()
    {
        return primaryId;
    }


    protected boolean matchesKey( final IProductKey key )
    {
        // Eval keys match as well, because evalId begins with proId.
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
        // Only the single spec and evalId feed the mode; the legacy and other optional slots are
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
