/*
 * Serial number key whose digits are the decimal digits found after the first dash in its text,
 * gathered in two passes and cached. Ordering puts activation keys ahead of serial numbers.
 * Validity is asked of the product that the key resolves to.
 */
package com.lanrivia.common.activation3;

import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.ISerialNumber;

public final class SerialNumber extends ProductKey implements ISerialNumber
{
    /**
     * Decoded once at class load and used only as the prefix in toString.
     */
    private final static String label = com.lanrivia.common.codec.Base32Util.decodeKeepingOthers("AUTT4RTPGKSJTFXEMC7988K6");
    /**
     * Filled on the first getDigits call; the cached array itself is returned, so a caller that
     * changes it changes every later result.
     */
    private int [] digits;

    public SerialNumber(String key)
    {
        super(key);
    }

    public int [] getDigits()
    {
        if (digits != null)
            return digits;

        String text = getText();
        // indexOf gives -1 when there is no dash, so start becomes 0 and the whole text is
        // scanned; for "AB-1X2", start is 3 and the digits become {1, 2}.
        int start = text.indexOf('-') + 1;

        int digitCount = 0;
        for(int iChar = start; iChar < text.length(); iChar++)
            if (Character.isDigit(text.charAt(iChar)))
                digitCount++;

        // The first pass sizes the array exactly, so the second pass fills every slot.
        digits = new int[digitCount];
        int iDigit = 0;
        for(int iChar = start; iChar < text.length(); iChar++)
            if (Character.isDigit(text.charAt(iChar)))
                digits[iDigit++] = Character.digit(text.charAt(iChar), 10);

        return digits;
    }

    public String toString()
    {
        return new StringBuffer(String.valueOf(label)).append("[").append(getText()).append("]").toString();
    }

    public int compareTo(Object other)
    {
        // An activation key argument yields -1 whatever its text; any other argument is cast to
        // SerialNumber, so another type throws ClassCastException.
        if (other instanceof IActivationKey)
            return -1; // activation keys are more interesting than serial numbers
        else
            return getText().compareTo(((SerialNumber)other).getText());
    }

    public boolean isValid()
    {
        return getProduct().isValid(this);
    }
}
