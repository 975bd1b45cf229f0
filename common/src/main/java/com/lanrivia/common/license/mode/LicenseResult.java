package com.lanrivia.common.license.mode;

import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.ISerialNumber;

import java.util.GregorianCalendar;

/**
 * The licence mode that a serial number and activation key give a product. Modes rank first by
 * how far they enable the product (fully, partially, not at all), then by their level: free,
 * evaluation, subscription, purchased, perpetual. An activation key that has no day left has
 * expired.
 */
public abstract class LicenseResult implements Comparable
{
    private final ISerialNumber serialNumber;
    private final IActivationKey activationKey;

    protected LicenseResult(ISerialNumber serialNumber, IActivationKey activationKey)
    {
        this.serialNumber = serialNumber;
        this.activationKey = activationKey;
    }

    public abstract String getModeName();

    /**
     * The rank among modes that enable the product equally far.
     */
    protected abstract int getLevel();

    public boolean isFullyEnabled()
    {
        return false;
    }

    public boolean isAtLeastPartiallyEnabled()
    {
        // By default a mode counts as partially enabled only when it is fully enabled;
        // MaintenanceMode overrides this.
        return isFullyEnabled();
    }

    public boolean isEvaluation()
    {
        return false;
    }

    public boolean isPurchased()
    {
        return false;
    }

    public boolean isNonCommercial()
    {
        return false;
    }

    public boolean isOEM()
    {
        return false;
    }

    public ISerialNumber getSerialNumber()
    {
        return serialNumber;
    }

    public IActivationKey getActivationKey()
    {
        return activationKey;
    }

    /**
     * @return the other mode when it ranks higher, else this mode itself
     */
    public LicenseResult merge(LicenseResult other)
    {
        // On equal rank, this mode is kept.
        return other.compareTo(this) > 0 ? other : this;
    }

    public int compareTo(Object other)
    {
        // Throws ClassCastException when other is not a LicenseResult.
        return Integer.compare(getRank(), ((LicenseResult) other).getRank());
    }

    private int getRank()
    {
        // Example: a fully enabled purchase gives 2*10+4 = 24 and a running free key gives 1*10+1
        // = 11. Levels stay below 10, so the enabled tier always decides first.
        int enabled = isFullyEnabled() ? 2 : isAtLeastPartiallyEnabled() ? 1 : 0;
        return enabled * 10 + getLevel();
    }

    protected boolean isKeyExpired()
    {
        // Zero days left already counts as expired. Needs a non-null key, which the unlicensed
        // result never has.
        return activationKey.getDaysUntilExpiration() < 1;
    }

    /**
     * @return true if the build date is known and not after the activation key's expiration
     */
    protected boolean coversBuild(GregorianCalendar buildDate)
    {
        // The check is strict, so a build dated on the expiration day itself is covered.
        return buildDate != null && !buildDate.after(activationKey.getExpiration());
    }

    public String toString()
    {
        return activationKey == null ? getModeName() : getModeName() + "[" + activationKey.getText() + "]";
    }
}
