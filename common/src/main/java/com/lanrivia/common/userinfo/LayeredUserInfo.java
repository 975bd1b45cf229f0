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
    public static final String USER_HOME_KEY = "user.home";
    /** The system property naming the operating system. */
    public static final String OS_NAME_KEY = "os.name";
    /** Operating system name prefixes. */
    public static final String OS_NAME_WINDOWS = "Windows";
    public static final String OS_NAME_OS2 = "OS/2";
    public static final String OS_NAME_MAC = "Mac";
    public static final String OS_NAME_MAC_OS_X = "Mac OS X";
    /** The folder of the site licence on Windows, and on other systems than Windows and Mac. */
    public static final String WINDOWS_ROOT = "C:\\";
    public static final String UNIX_CONFIG_DIRPATH = "/etc";
    /** The subfolder of the home folder for the licence file on Mac. */
    public static final String MAC_PREFERENCES_DIRPATH = "Library/Preferences";
    /** The file name of the site licence. */
    public static final String SITE_LICENSE_FILE_NAME = "site.license";
    /** The section headers of the site licence. */
    public static final String SERIAL_NUMBERS_SECTION_HEADER = "[Serial Numbers]";
    public static final String ACTIVATION_KEYS_SECTION_HEADER = "[Activation Keys]";

    /**
     * After ensureLoaded, values must be non-null, because getValue calls get on it directly.
     * serialNumbers and activationKeys must be non-null too whenever a parent exists, because join
     * reads their length.
     */
    protected Map values;
    protected ISerialNumber[] serialNumbers;
    protected IActivationKey[] activationKeys;
    protected LayeredUserInfo parent;

    /**
     * Parent is null for the bottom layer; the lookups stop there.
     */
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
        // Only null falls through to the parent. An empty string found in this layer is returned
        // as it is.
        if (value == null && parent != null)
            return parent.getValue(key);
        return value;
    }

    public ISerialNumber[] getSerialNumbers()
    {
        ensureLoaded();
        // Recurses through every parent, so nearer layers come first. With three layers the result
        // is this layer's serials, then the parent's, then the grandparent's. Duplicates across
        // layers are kept.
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
        // copyOf keeps the runtime type of own, which lets the callers cast the result. Own of
        // length 2 and inherited of length 3 give length 5, with inherited at indexes 2 to 4. Each
        // inherited element must fit own's element type, or arraycopy throws ArrayStoreException.
        Object[] all = Arrays.copyOf(own, own.length + inherited.length);
        System.arraycopy(inherited, 0, all, own.length, inherited.length);
        return all;
    }
}
