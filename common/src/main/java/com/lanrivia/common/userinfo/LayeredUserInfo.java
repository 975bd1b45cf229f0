package com.lanrivia.common.userinfo;

import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.ISerialNumber;

import java.util.Arrays;
import java.util.Map;

/**
 * Licence data in layers: values, serial numbers and activation keys of this layer, with a parent
 * layer beneath. A value is looked up here first, then in the parent; the key lists hold this
 * layer's keys followed by the parent's.
 */
public abstract class LayeredUserInfo
{
    /** The system property naming the user's home folder. */
    public static final String EXPIRY_KEY = "user.home";
    /** The system property naming the operating system. */
    public static final String LAST_RUN_KEY = "os.name";
    /** Operating system name prefixes. */
    public static final String LICENSE_KEY = "Windows";
    public static final String EDITION_KEY = "OS/2";
    public static final String DATE_KEY = "Mac";
    public static final String REGISTRATION_KEY = "Mac OS X";
    /** The folder of the site licence on Windows, and on other systems than Windows and Mac. */
    public static final String TYPE_KEY = "C:\\";
    public static final String STATUS_KEY = "/etc";
    /** The subfolder of the home folder for the licence file on Mac. */
    public static final String SERIAL_LIST_KEY = "Library/Preferences";
    /** The file name of the site licence. */
    public static final String ACTIVATION_LIST_KEY = "site.license";
    /** The section headers of the site licence. */
    public static final String VERSION_KEY = "[Serial Numbers]";
    public static final String SUBSCRIPTION_KEY = "[Activation Keys]";

    protected Map values;
    protected ISerialNumber[] serialNumbers;
    protected IActivationKey[] activationKeys;
    protected LayeredUserInfo parent;

    protected LayeredUserInfo(LayeredUserInfo parent)
    {
        this.parent = parent;
    }

    /**
     * Fills values, serialNumbers and activationKeys when they are not loaded yet.
     */
    protected abstract void ensureLoaded();

    /**
     * @return this layer's value, else the parent's; null when neither has one
     */
    public String getValue(String key)
    {
        ensureLoaded();
        String value = (String) values.get(key);
        if (value == null && parent != null)
            return parent.getValue(key);
        return value;
    }

    public ISerialNumber[] getSerialNumbers()
    {
        ensureLoaded();
        return parent == null ? serialNumbers : (ISerialNumber[]) join(serialNumbers, parent.getSerialNumbers());
    }

    public IActivationKey[] getActivationKeys()
    {
        ensureLoaded();
        return parent == null ? activationKeys : (IActivationKey[]) join(activationKeys, parent.getActivationKeys());
    }

    /**
     * @return the first keys followed by the second, in an array of the first one's type
     */
    protected static Object[] join(Object[] own, Object[] inherited)
    {
        Object[] all = Arrays.copyOf(own, own.length + inherited.length);
        System.arraycopy(inherited, 0, all, own.length, inherited.length);
        return all;
    }
}
