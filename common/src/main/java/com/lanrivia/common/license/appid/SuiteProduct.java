/*
 * Defines the suite licensing singleton, which claims keys under three id prefixes. Only the
 * current and express ids form the standard spec list; the legacy id is passed separately to
 * validation and mode creation. Its plugin ids combine its own fallback id with those of the
 * enterprise and express singletons, built once and cached in an instance field. EnterpriseProduct
 * and ExpressProduct in turn report this suite as themselves and list it as a related product.
 */
package com.lanrivia.common.license.appid;

import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.license2.BaseProduct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SuiteProduct extends BaseProduct
{
    private static final String proId = Base32Util.decodeKeepingOthers( "UU3TQRPPZKYJTGWDUCTA78A6E4" );
    /**
     * proIdRecord uses version 6; expressIdRecord and legacyIdRecord use 5.
     */
    private static final ProductSpec proIdRecord = new ProductSpec( proId, 6 );

    private static final String expressIdEntry = Base32Util.decodeKeepingOthers( "UU3TQRPPZKYJTGFDYCNAN866J4G2" );
    private static final ProductSpec expressIdRecord = new ProductSpec( expressIdEntry, 5 );

    private static final String legacyIdEntry = Base32Util.decodeKeepingOthers( "UU3TQRPPZKYJTGRDBB" );
    private static final ProductSpec legacyIdRecord = new ProductSpec( legacyIdEntry, 5 );

    /**
     * legacyIdRecord is left out here even though proIds includes legacyIdEntry; isValid checks it
     * with a separate matchesSpec call, and createMode receives it as its own argument.
     */
    private static final ProductSpec[] proIdRecords = new ProductSpec[] { proIdRecord, expressIdRecord };
    private static final String[]      proIds        = new String[]      { proId, expressIdEntry, legacyIdEntry };

    private static final String evalId = proId + Base32Util.decodeKeepingOthers( "WUATMQWP" );
    /**
     * Activation keys are searched under all three purchase ids plus the eval id.
     */
    private static final String[] activationIds = new String[] { proId, expressIdEntry, legacyIdEntry, evalId };

    private static final String      primaryId       = proId;
    private static final String      productName     = Base32Util.decodeKeepingOthers( "UU3TQRPPZKYJTGBB9AKA47D6R4H240HYTTQT1SPQJJYJRHYFUDQA58D7" );
    private static final String      productDescription  = Base32Util.decodeKeepingOthers( "UU3TQRPPZKYJTGBBUBSAR85684C2\ufffd\ufffd\ufffdWW1X9VQQMQKKYMVJ1GEESCBAR8D611Y190XYTTUUNR4Q8NWHZHSFQBUBQ977222311GZXX2V3T2RPP0MFFYGREPCHAZ7F654C2D0VVUW4URSQQJJYK0HBEMDFBR9U7E30001ZZBXZVVT0RKKYMEHYGWECCQAH8M6D2ZZWZ7YVWRR6S5Q1NKKDGQFMDFBJ9B7E553YYYZXXCVTTYRZPYMTJGGQEUCN8Z7F693H2XX2YAWRRNRMM2N2KVHFFTDSB99P722D321WWWW5VSTRR1N0MVJDDBCNC69F8T6K462K0VVSV3URSMM0MTK0HWFSC7AF9J5" );

    /**
     * Package-private, with no one-element fallbackIds array; getPluginIds wraps it together with
     * the other products' ids instead.
     */
    static final String        fallbackId    = Base32Util.decodeKeepingOthers( "TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3QKP2N0KNHWFVDP99957C573C1DZXX" );

    private static BaseProduct instance;
    /**
     * Plugin ids of this product and of the enterprise and express products, built on first use.
     */
    private String[] cachedFallbackIds = null;

    public static BaseProduct getInstance()
    {
        if( instance == null ) instance = new SuiteProduct();
        return instance;
    }


    private SuiteProduct()
    {
    }


    @Override
    public String getProductId()
    {
        return primaryId;
    }


    @Override
    protected boolean matchesKey( final IProductKey key )
    {
        // Any of the three prefixes claims a key; eval keys match through proId, which evalId
        // begins with.
        return( key.startsWithIgnoreCase( proId ) || key.startsWithIgnoreCase( expressIdEntry ) || key.startsWithIgnoreCase( legacyIdEntry ) );
    }


    @Override
    public String[] getPluginIds()
    {
        // Built once, in order: the suite's own fallbackId, then the enterprise ids, then the
        // express ids. Since each of those currently returns a one-element array, the cached array
        // holds three ids, and later calls return that same array.
        if( cachedFallbackIds == null )
        {
            final List<String> pluginIdList = new ArrayList<String>();
            pluginIdList.add( fallbackId );
            pluginIdList.addAll( Arrays.asList( EnterpriseProduct.getInstance().getPluginIds() ) );
            pluginIdList.addAll( Arrays.asList( ExpressProduct.getInstance().getPluginIds() ) );
            cachedFallbackIds = pluginIdList.toArray( new String[pluginIdList.size()] );
        }
        return cachedFallbackIds;
    }


    @Override
    public String getName()
    {
        return productName;
    }


    @Override
    public String getDescription()
    {
        return productDescription;
    }


    @Override
    public ISerialNumber[] getAllSerialNumbers()
    {
        return getSerialNumbersFor( proIds );
    }


    @Override
    public boolean isValid( final ISerialNumber key )
    {
        // The legacy check runs only when neither the current nor the express spec matches, using
        // the legacy id at version 5.
        return matchesAnySpec( key, proIdRecords ) || matchesSpec( key, legacyIdRecord.productId, legacyIdRecord.version );
    }


    @Override
    public IActivationKey[] getAllActivationKeys()
    {
        return getActivationKeysFor( activationIds );
    }


    @Override
    public IActivationKey newTempActivationKey()
    {
        return createActivationKey( evalId );
    }


    @Override
    public LicenseResult getModeFor( final IActivationKey key )
    {
        // The legacy spec goes in the fourth slot, apart from proIdRecords, so mode selection can
        // treat legacy keys differently from the two listed specs.
        return createMode( key, proIdRecords, null, legacyIdRecord, evalId, null, getBuildDate() );
    }


    @Override
    public String getProId()
    {
        return proId;
    }


    @Override
    public String getEvalId()
    {
        return evalId;
    }


    @Override
    public String getFreeId()
    {
        return null;
    }


    @Override
    public IProduct[] getRelatedProducts()
    {
        // The only related product reported is the ApplicationLicense singleton, built into a new
        // array on each call.
        return new IProduct[] { ApplicationLicense.getInstance() };
    }


}
