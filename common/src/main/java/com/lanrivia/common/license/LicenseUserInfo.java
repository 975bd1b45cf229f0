package com.lanrivia.common.license;

import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.userinfo.LayeredUserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A licence layer that can be changed: values are put and removed, serial numbers and activation
 * keys added and removed. Each change is reported through changed().
 */
public abstract class LicenseUserInfo extends LayeredUserInfo
{
    protected LicenseUserInfo(LayeredUserInfo parent)
    {
        super(parent);
    }

    /**
     * @return the value, or "" when no layer has one
     */
    public String getValue(String key)
    {
        String value = super.getValue(key);
        // Callers never get null: a key that no layer holds reads as "", the same as a stored
        // empty string.
        return value == null ? "" : value;
    }

    /**
     * Sets the value, or removes it when null.
     * @return true if the value changed
     */
    public boolean putValue(String key, String value)
    {
        ensureLoaded();
        // Both branches return this layer's previous value, so old is null when the key was
        // absent.
        Object old = value == null ? values.remove(key) : values.put(key, value);
        // Removing an absent key, or putting a value equal to the stored one, is not a change. For
        // example, putting "7" over "7" returns false and skips changed().
        boolean isChanged = value == null ? old != null : !value.equals(old);
        if (isChanged)
            changed();
        return isChanged;
    }

    /**
     * Stored as text, so putValue(key, true) followed by putValue(key, "true") stores the same
     * value and the second call returns false.
     */
    public boolean putValue(String key, boolean value)
    {
        return putValue(key, String.valueOf(value));
    }

    public boolean putValue(String key, int value)
    {
        return putValue(key, String.valueOf(value));
    }

    public boolean putValue(String key, long value)
    {
        return putValue(key, String.valueOf(value));
    }

    /**
     * @return false when a layer holds the serial number already
     */
    public boolean add(ISerialNumber key)
    {
        // A null key, or one already returned by getSerialNumbers(), is refused without calling
        // changed().
        if (key == null || Arrays.asList(getSerialNumbers()).contains(key))
            return false;
        serialNumbers = (ISerialNumber[]) join(serialNumbers, new ISerialNumber[] { key });
        changed();
        return true;
    }

    /**
     * @return false when this layer does not hold the serial number
     */
    public boolean remove(ISerialNumber key)
    {
        ensureLoaded();
        Object[] left = removed(serialNumbers, key);
        if (left == null)
            return false;
        serialNumbers = (ISerialNumber[]) left;
        changed();
        return true;
    }

    /**
     * @return false when a layer holds the activation key already
     */
    public boolean add(IActivationKey key)
    {
        if (key == null || Arrays.asList(getActivationKeys()).contains(key))
            return false;
        activationKeys = (IActivationKey[]) join(activationKeys, new IActivationKey[] { key });
        changed();
        return true;
    }

    /**
     * @return false when this layer does not hold the activation key
     */
    public boolean remove(IActivationKey key)
    {
        ensureLoaded();
        Object[] left = removed(activationKeys, key);
        if (left == null)
            return false;
        activationKeys = (IActivationKey[]) left;
        changed();
        return true;
    }

    /**
     * Called after each change.
     */
    protected void changed()
    {
    }

    /**
     * @return the keys without the given one, or null when it is not among them
     */
    private static Object[] removed(Object[] keys, Object key)
    {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and its
        // remove would throw UnsupportedOperationException.
        List left = new ArrayList(Arrays.asList(keys));
        // Only the first equal element is removed, so an array holding a key twice keeps one copy.
        if (!left.remove(key))
            return null;
        // The empty copy of keys keeps its runtime component type, so the result casts back to
        // ISerialNumber[] or IActivationKey[]. Removing the last key gives an empty array, not
        // null.
        return left.toArray(Arrays.copyOf(keys, 0));
    }
}
