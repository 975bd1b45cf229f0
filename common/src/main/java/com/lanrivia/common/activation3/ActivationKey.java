package com.lanrivia.common.activation3;

import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IMachineCode;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.core.Products;
import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.license.ActivationRegistry;
import com.lanrivia.common.license.mode.DateUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.eclipse.core.runtime.PluginVersionIdentifier;

public final class ActivationKey extends ProductKey implements IActivationKey
{
    private final static String label = Base32Util.decodeKeepingOthers("STRT6RTP4MEHYGJEPCKAF766R4");
    private final static String marker = Base32Util.decodeKeepingOthers("6TVT4RJNJMJJKFJEWCAAH8");

    private final static int daysPerYear = 365;
    private final static GregorianCalendar defaultExpiration = new GregorianCalendar(1900, 2, 2);

    private final static int majorOffset = 11;
    private final static int minorOffset = 13;
    private final static int serviceOffset = 20;
    private final static int monthOffset = 14;
    private final static int baseYear = 1900 + 83;

    private PluginVersionIdentifier version;
    private GregorianCalendar expiration;

    public ActivationKey(String key)
    {
        super(key);
    }

    public ActivationKey(String prodId, PluginVersionIdentifier version, GregorianCalendar expires, IMachineCode code)
    {
        this(generateKey(prodId, version, expires, code));
    }

    public ActivationKey(String prodId, PluginVersionIdentifier version, int expiresInDays, IMachineCode code)
    {
        this(generateKey(prodId, version, Base32Util.dateAfterDays(expiresInDays), code));
    }

    private static String generateKey(String prodId, PluginVersionIdentifier version, GregorianCalendar expires, IMachineCode code)
    {
        StringBuffer sbuf = new StringBuffer(7);
        sbuf.append(Base32Util.encodeIntWithWidth(expires.get(Calendar.DAY_OF_MONTH), 1));
        sbuf.append(Base32Util.encodeIntWithWidth(version.getMinorComponent() + minorOffset, 1));
        sbuf.append(Base32Util.encodeIntWithWidth(expires.get(Calendar.YEAR) - baseYear, 2));
        sbuf.append(Base32Util.encodeIntWithWidth(version.getMajorComponent() + majorOffset, 1));
        sbuf.append(Base32Util.encodeIntWithWidth(expires.get(Calendar.MONTH) + monthOffset, 1));
        sbuf.append(Base32Util.encodeIntWithWidth(version.getServiceComponent() + serviceOffset, 1));

        String datePart = sbuf.toString();
        String serialNumber = Base32Util.formatLegacySerial(
            new StringBuffer(String.valueOf(code.getText())).
                append(Base32Util.toUpperInvariant(prodId)).
                append(datePart).
            toString());

        return new StringBuffer(String.valueOf(prodId)).
            append("-").
            append(datePart.substring(0, 5)).
            append("-").
            append(datePart.substring(5)).
            append(serialNumber.substring(0, 3)).
            append("-").
            append(serialNumber.substring(3)).
        toString();
    }

    public PluginVersionIdentifier getVersion()
    {
        if (version != null)
            return version;

        String trailing = getTrailing();
        if (trailing.length() >= 7){
            int majorVersion = Base32Util.decodeInt(trailing.substring(4, 5)) - majorOffset;
            int minorVersion = Base32Util.decodeInt(trailing.substring(1, 2)) - minorOffset;
            int serviceVersion = Base32Util.decodeInt(trailing.substring(6, 7)) - serviceOffset;

            version = new PluginVersionIdentifier(majorVersion, minorVersion, serviceVersion);
        }
        else
            version = IProduct.UNKNOWN_VERSION;

        return version;
    }

    public GregorianCalendar getExpiration()
    {
        if (expiration != null)
            return expiration;

        String trailing = getTrailing();
        if (trailing.length() >= 7){
            int year = Base32Util.decodeInt(trailing.substring(2, 4)) + baseYear;
            int month = Base32Util.decodeInt(trailing.substring(5, 6)) - monthOffset;
            int day = Base32Util.decodeInt(trailing.substring(0, 1));

            try {
                expiration = new GregorianCalendar(year, month, day);
            }
            catch(Exception exc){
                expiration = defaultExpiration;
            }
        }
        else
            expiration = defaultExpiration;

        return expiration;
    }

    public int getDaysUntilExpiration()
    {
        return DateUtil.daysBetween(getExpiration(), new GregorianCalendar());
    }

    public String toString()
    {
        return new StringBuffer(String.valueOf(label)).append("[").append(getText()).append("]").toString();
    }

    public boolean isValid()
    {
        try {
            return getProduct().isValid(this);
        }
        catch(NoClassDefFoundError exc){
            return getProduct() != Products.UNKNOWN && getTrailing().length() == 15;
        }
    }

    public int compareTo(Object other)
    {
        if (other instanceof ISerialNumber)
            return 1; // activation keys are more interesting than serial numbers
        else
        {
            GregorianCalendar otherDate = ((IActivationKey)other).getExpiration();
            GregorianCalendar myDate    = getExpiration();

            if (myDate.before(otherDate))
                return 1;
            if (myDate.after(otherDate))
                return -1;
        }

        return 0;
    }

    public static void storeKey(String keyText)
    {
        if (keyText == null)
            return;

        ActivationRegistry reg = ActivationRegistry.getInstance();
        String tempKey = keyText + marker;

        if (reg.getBooleanValue(tempKey, false))
            return; // key already generated

        PluginVersionIdentifier version = Products.DESIGNER_WBPRO.getVersion();

        IMachineCode code = ActivationRegistry.getInstance().getLocalCodes()[0];
        reg.add(new ActivationKey(keyText, version, 3, code));

        reg.putValue(tempKey, true);
        reg.saveContent();
    }
}
