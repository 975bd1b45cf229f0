package com.lanrivia.common.license.mode;

import com.lanrivia.common.core.IProduct;

/**
 * The unlicensed result: it enables nothing and carries no keys. One shared instance.
 */
public class LicenseResultFactory extends LicenseResult
{
    /**
     * Every factory method returns this one instance.
     */
    private static final LicenseResultFactory UNLICENSED = new LicenseResultFactory();

    private LicenseResultFactory()
    {
        super(null, null);
    }

    public static LicenseResult createUnlicensed()
    {
        return UNLICENSED;
    }

    public static LicenseResult unlicensed()
    {
        return UNLICENSED;
    }

    public static LicenseResult getUnlicensed()
    {
        return UNLICENSED;
    }

    public String getModeName()
    {
        return IProduct.UNLICENSED;
    }

    protected int getLevel()
    {
        // Not enabled and level 0 give rank 0, the lowest, so merge prefers any mode with a higher
        // rank.
        return 0;
    }
}
