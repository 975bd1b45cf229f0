package com.lanrivia.common.license.mode;

import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.ISerialNumber;

import java.util.GregorianCalendar;

/**
 * A perpetual licence: its activation key marks the end of the support period. It enables the
 * product fully during that period, and after it for every build made within it.
 */
public class PerpetualMode extends LicenseResult
{
    private final GregorianCalendar requiredBuildDate;

    public PerpetualMode(ISerialNumber serial, IActivationKey key, GregorianCalendar requiredBuildDate)
    {
        super(serial, key);
        this.requiredBuildDate = requiredBuildDate;
    }

    public String getModeName()
    {
        return "Perpetual";
    }

    protected int getLevel()
    {
        // The highest level, so it wins ties with purchased (4).
        return 5;
    }

    public boolean isFullyEnabled()
    {
        // Example: the key expires at month's end. A build from mid-month stays enabled for good;
        // a build made after expiry stops once the key has expired. A null build date enables only
        // while the key runs.
        return !isKeyExpired() || coversBuild(requiredBuildDate);
    }

    public boolean isPurchased()
    {
        return true;
    }
}
