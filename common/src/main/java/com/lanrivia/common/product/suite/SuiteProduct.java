/*
 * Defines the suite singleton whose plugin-id array the other suite products return as their own.
 * It knows three decoded ids: a pro id, an evaluation id and an evaluation key id. A key is
 * claimed if it starts with any of them, ignoring case. Serial validation accepts both the pro and
 * the evaluation specs, but mode building receives only the pro specs plus the evaluation spec and
 * key as separate arguments. Temporary activation keys are built from the evaluation key id, which
 * getEvalId also reports. It lists no related products.
 */
package com.lanrivia.common.product.suite;

import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.license2.BaseProduct;
import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;

public class SuiteProduct extends BaseProduct
{
    private static final String ID = Base32Util.decodeKeepingOthers("EUXT0RNPXM3JZFEETCSA88K6G3F2A0");
    private static final String PRO_ID = ID;

    /**
     * Both the pro and evaluation specs carry 4, so they differ only in their ids.
     */
    private static final ProductSpec PRO_ENTRY = new ProductSpec(PRO_ID, 4);

    private static final String EVAL_ID = Base32Util
        .decodeKeepingOthers("EUXT0RNPXM3JZFEETCSA88K6K3J2XZCYUW7UWS1Q3NQKUHRF");
    private static final ProductSpec EVAL_ENTRY = new ProductSpec(EVAL_ID, 4);

    private static final ProductSpec[] PRO_ENTRIES = { PRO_ENTRY };
    private static final String[] PRO_IDS = { PRO_ID };
    /**
     * ENTRIES, holding both specs, is used by isValid, while getModeFor receives PRO_ENTRIES plus
     * EVAL_ENTRY as a separate argument.
     */
    private static final ProductSpec[] ENTRIES = { PRO_ENTRY, EVAL_ENTRY };
    private static final String[] IDS = { PRO_ID, EVAL_ID };

    private static final String EVAL_KEY = Base32Util
        .decodeKeepingOthers("EUXT0RNPXM3JZFEETCSA88K653K2WZ5Y");
    /**
     * ALL_IDS adds EVAL_KEY to the ids in IDS, so activation-key lookup searches three ids while
     * serial lookup searches two.
     */
    private static final String[] ALL_IDS = { PRO_ID, EVAL_ID, EVAL_KEY };

    private static final String NAME = Base32Util
        .decodeKeepingOthers("EUXT0RNPXM3JZFEETCSA88K611E1D08Y");
    private static final String DESCRIPTION = NAME
                                              + Base32Util
                                                  .decodeKeepingOthers("SSRT4RPPGK0JGGVE9969H8561122K0YYUWAU7SQQ2NGGYH2FUDTB99F722A311GZXX2VQQ7RYPRM0JDDWECCRAQ8M61132A0BYTT9TASUQXNNKTFCCVCXAS84414C301WWYWTV0TVR0P1MJJDDVDBBP9553503G200XYTTAU6SQQ1NGGNHRFVDBBP987141311DZ");  
            
    private static final String PLUGIN_ID = Base32Util
        .decodeKeepingOthers("TV3TZR0M5MPJSGDEPCVAQ866J4H200BY7U7U8SZQ3NQKSHFF");
    private static final String[] LOOKUP_IDS = { PLUGIN_ID };
    
    private static SuiteProduct INSTANCE;

    public static SuiteProduct getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new SuiteProduct();
        }
        return INSTANCE;
    }

    private SuiteProduct()
    {
    }

    public String getProductId()
    {
        return ID;
    }

    protected boolean matchesKey(IProductKey key)
    {
        // Each prefix test ignores case, and the || chain stops at the first match, so a key is
        // claimed if it starts with any one of the three ids.
        return (key.startsWithIgnoreCase(PRO_ID)
                || key.startsWithIgnoreCase(EVAL_KEY) || key.startsWithIgnoreCase(EVAL_ID));
    }
    
    public String[] getPluginIds()
    {
        // The other suite products return this same array object from their getPluginIds, so
        // changing it affects all of them.
        return LOOKUP_IDS;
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
        // BaseProduct answer.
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
        return this.getActivationKeysFor(ALL_IDS);
    }

    public IActivationKey newTempActivationKey()
    {
        // BaseProduct.createActivationKey builds the temporary key from EVAL_KEY, the same id that
        // getAllActivationKeys searches and getEvalId returns.
        return this.createActivationKey(EVAL_KEY);
    }

    public LicenseResult getModeFor(IActivationKey keyRef)
    {
        // Pro specs, the evaluation spec and EVAL_KEY are passed, while the two remaining optional
        // arguments are null, as in the other suite products.
        return createMode(keyRef, PRO_ENTRIES, EVAL_ENTRY, null, EVAL_KEY, null, getBuildDate());
    }

    public String getProId()
    {
        return PRO_ID;
    }

    public String getEvalId()
    {
        // Returns EVAL_KEY, not EVAL_ID, so callers get the id that temporary keys are created
        // with.
        return EVAL_KEY;
    }

    public String getFreeId()
    {
        return null;
    }

    public IProduct[] getRelatedProducts()
    {
        // Returns IProduct's shared empty-array constant, so callers get a non-null array with no
        // entries.
        return IProduct.EMPTY_PRODUCTS;
    }
}
