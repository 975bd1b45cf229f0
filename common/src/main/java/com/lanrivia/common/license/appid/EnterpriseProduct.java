/*
 * Defines the singleton licensing product whose identifiers are decoded from encoded constants
 * when the class loads, and answers the questions BaseProduct asks of each product. Those
 * questions are which product keys, serial numbers and activation keys belong to it, and which
 * license mode an activation key grants. Three id prefixes (proId, upgradeIdEntry, legacyIdEntry)
 * drive key matching, serial lookup and validation, and each is paired with a version in a
 * ProductSpec. The eval id is proId plus a suffix and is used for temporary activation keys and
 * mode creation. Answers the base class resolves to the suite are reported as this product, and
 * the build falls back to the suite's build when this product is not installed.
 */
package com.lanrivia.common.license.appid;

import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.license2.BaseProduct;

public class EnterpriseProduct extends BaseProduct
{
    /**
     * proId is also the primary id and the stem of evalId, so changing it changes key matching,
     * serial lookup, activation ids and the eval id together.
     */
    private static final String proId = Base32Util.decodeKeepingOthers( "UU3TQRPPZKYJTGBCNC69F8T6K462K0" );
    /**
     * The number is the version handed to matchesAnySpec and createMode; this record and
     * upgradeIdRecord use 9, while legacyIdRecord uses 2.
     */
    private static final ProductSpec proIdRecord = new ProductSpec( proId, 9 );

    private static final String upgradeIdEntry = Base32Util.decodeKeepingOthers( "UU3TQRPPZKYJTGBCNC69F8T6K462K0CXXV" );
    private static final ProductSpec upgradeIdRecord = new ProductSpec( upgradeIdEntry, 9 );

    private static final String legacyIdEntry = Base32Util.decodeKeepingOthers( "UU3TQRPPZKYJTGBCBCUAC8M6E4F2" );
    private static final ProductSpec legacyIdRecord = new ProductSpec( legacyIdEntry, 2 );

    /**
     * proIdRecords and proIds list the same three ids in the same order; the records drive
     * validation and mode selection, the plain ids drive serial-number lookup.
     */
    private static final ProductSpec[] proIdRecords = new ProductSpec[] { proIdRecord, upgradeIdRecord, legacyIdRecord };
    private static final String[]      proIds        = new String[]      { proId, upgradeIdEntry, legacyIdEntry };

    private static final String evalId = proId + Base32Util.decodeKeepingOthers( "WUATMQWP" );
    /**
     * Activation keys are looked up under all three purchase ids plus the eval id.
     */
    private static final String[] activationIds = new String[] { proId, upgradeIdEntry, legacyIdEntry, evalId };

    private static final String primaryId          = proId;
    private static final String productName        = Base32Util.decodeKeepingOthers( "UU3TQRPPZKYJTGBB9AKA47D6R4H240JX" );
    private static final String productDescription = productName + Base32Util.decodeKeepingOthers( "SSTT0R3P3MYJGGVE99G947Q603ZZY08YVWUUPP2Q4NFJRHKFVDYB6646S500C1CZ7XCVXTQRTPWMMJDDSEPCVA88K654J270VVAW4UTS5Q6NFJXHFFAATBK9H7C5H3YY0Z7X8VQQPRZPKMJJDDADVC9AC8N6D2ZZ80YYBW7UWSNQ2NVHEEBEWDTBK9F714J311YZUUAVTT5R4PHHGJCFVECC77A866D422D0UXBWYU2SZQXKGGFHSFCDBB6657F5M311CZTWXVTTNNJNWMEHQG1ETCEAP8F41112009YWW3URSQQXNHK4HCC9CMB58E7S5H351DZUURU2TQRKK2MJJCFPE998AJ8D6B4Y1XZ8Y9WQT7SUQYNVKVF" );

    private static final String fallbackId  = Base32Util.decodeKeepingOthers( "TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3QKP2N0KNHWFVDP99957C573C1DZXX6TYT7RYPRM0J" );
    private static final String[] fallbackIds = new String[] { fallbackId };


    /**
     * Created lazily by getInstance; the private constructor leaves getInstance as the only way to
     * obtain an instance.
     */
    private static EnterpriseProduct instance;
    public static EnterpriseProduct getInstance()
    {
        if( instance == null ) instance = new EnterpriseProduct();
        return instance;
    }

    private EnterpriseProduct()
    {
    }


    public String getProductId()
    {
        return primaryId;
    }


    protected boolean matchesKey( final IProductKey key )
    {
        // The eval id needs no check of its own, because it begins with proId and so already
        // matches the first test.
        return( key.startsWithIgnoreCase( proId ) || key.startsWithIgnoreCase( upgradeIdEntry ) || key.startsWithIgnoreCase( legacyIdEntry ) );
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
        // The base class picks the widest enabled purchasable product; when that is the suite
        // singleton, callers get this product instead.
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
        // The mode is worked out from the three purchase specs, with evalId as the eval argument;
        // the slot that SuiteProduct fills with its legacy spec is left null here.
        return createMode( key, proIdRecords, null, null, evalId, null, getBuildDate() );
    }


    public String getBuild()
    {
        // An installed product reports its own build, otherwise the suite's, so a build string
        // always comes from one of the two.
        return( isInstalled() ? super.getBuild() : SuiteProduct.getInstance().getBuild() );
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
        // A new array is built on each call, holding only the suite singleton.
        return new IProduct[] { SuiteProduct.getInstance() };
    }
}
