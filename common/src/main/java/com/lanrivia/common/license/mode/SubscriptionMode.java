package com.lanrivia.common.license.mode;

import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.ISerialNumber;

import java.util.GregorianCalendar;

/**
 * A subscription enables the product fully while its activation key runs, for a build made before
 * the key expires (an unknown build date counts as such).
 */
public class SubscriptionMode extends LicenseResult
{
    private final GregorianCalendar requiredBuildDate;

    public SubscriptionMode(ISerialNumber serial, IActivationKey key, GregorianCalendar requiredBuildDate)
    {
        super(serial, key);
        this.requiredBuildDate = requiredBuildDate;
    }

    public String getModeName()
    {
        return "Subscription";
    }

    protected int getLevel()
    {
        // Ranks above evaluation (2) and below purchased (4).
        return 3;
    }

    public boolean isFullyEnabled()
    {
        // Both conditions must hold: an expired key disables even an old build, unlike purchased
        // and perpetual. A null build date passes the build check.
        return !isKeyExpired() && (requiredBuildDate == null || coversBuild(requiredBuildDate));
    }

    public boolean isPurchased()
    {
        return true;
    }
}
