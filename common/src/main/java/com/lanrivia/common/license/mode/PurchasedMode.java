package com.lanrivia.common.license.mode;

import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.ISerialNumber;

import java.util.GregorianCalendar;

/**
 * A purchased serial number enables the product fully while its activation key runs, and after
 * that for a build made before the key expired.
 */
public class PurchasedMode extends LicenseResult
{
    private final GregorianCalendar buildDate;

    public PurchasedMode(ISerialNumber serial, IActivationKey key)
    {
        // Without a build date, coversBuild is false, so this mode is enabled only while the key
        // runs.
        this(serial, key, null);
    }

    public PurchasedMode(ISerialNumber serial, IActivationKey key, GregorianCalendar buildDate)
    {
        super(serial, key);
        this.buildDate = buildDate;
    }

    public String getModeName()
    {
        return "Purchased";
    }

    protected int getLevel()
    {
        // Ranks above subscription (3) and below perpetual (5).
        return 4;
    }

    public boolean isFullyEnabled()
    {
        // The same rule as PerpetualMode; the two differ only in level and mode name.
        return !isKeyExpired() || coversBuild(buildDate);
    }

    public boolean isPurchased()
    {
        return true;
    }
}
