package com.lanrivia.common.license.mode;

import com.lanrivia.common.core.IActivationKey;

/**
 * The free mode: a free activation key enables the product partially, never fully, until it
 * expires and a new key is needed.
 */
public class MaintenanceMode extends LicenseResult
{
    public MaintenanceMode(IActivationKey key)
    {
        // A free key comes without a serial number.
        super(null, key);
    }

    public String getModeName()
    {
        return "Free";
    }

    protected int getLevel()
    {
        return 1;
    }

    public boolean isAtLeastPartiallyEnabled()
    {
        // isFullyEnabled stays false, so the rank peaks at 11, below every fully enabled mode.
        return !isKeyExpired();
    }

    public boolean isNonCommercial()
    {
        return true;
    }
}
