package com.lanrivia.common.license;

import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IMachineCode;
import com.lanrivia.common.machinecode.MachineCodeId;
import com.lanrivia.common.userinfo.LayeredUserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's licence registry: the licence file in the user's home folder, with the site licence
 * beneath it. Listeners are loaded again after every change.
 */
public class ActivationRegistry extends LicenseFile
{
    /**
     * isDisabled("x") reads the key "disabled.x", and loadContent(" x ") writes that same key.
     */
    private static final String DISABLED_KEY_PREFIX = "disabled.";
    private static final String MACHINE_CODE_KEY = "machineCode";

    /**
     * Created lazily in getInstance while holding the class lock, so every caller shares one
     * registry.
     */
    private static ActivationRegistry instance;

    private final List listeners = new ArrayList();
    private IMachineCode[] machineCodes;

    /**
     * This constructor runs LicenseFile() implicitly, so the registry always uses defaultFile.
     */
    ActivationRegistry(LayeredUserInfo site)
    {
        this.parent = site;
    }

    public static synchronized ActivationRegistry getInstance()
    {
        if (instance == null)
            instance = new ActivationRegistry(new LicenseLoader(null));
        return instance;
    }

    /**
     * Returns the shared instance. Nothing is opened or reloaded here.
     */
    public static ActivationRegistry open()
    {
        return getInstance();
    }

    /**
     * @return true for "true", false for "false", else the default
     */
    public boolean getBooleanValue(String key, boolean defaultValue)
    {
        String value = getValue(key);
        // The match is exact and case-sensitive, so "TRUE" or " true" gives the default.
        if (value.equals("true"))
            return true;
        if (value.equals("false"))
            return false;
        return defaultValue;
    }

    public boolean isDisabled(String key)
    {
        return getBooleanValue(DISABLED_KEY_PREFIX + key, false);
    }

    /**
     * Records content that the activation server sent as disabled.
     */
    public void loadContent(String content)
    {
        // A null content throws NullPointerException when trim is called.
        putValue(DISABLED_KEY_PREFIX + content.trim(), true);
    }

    public void register(Loadable listener)
    {
        listeners.add(listener);
    }

    protected void changed()
    {
        // Listeners reload in the order they registered.
        for (int i = 0; i < listeners.size(); i++)
            ((Loadable) listeners.get(i)).load();
    }

    /**
     * @return the last activation key, or null when there is none
     */
    public IActivationKey getActivationKey()
    {
        IActivationKey[] keys = getActivationKeys();
        return keys.length == 0 ? null : keys[keys.length - 1];
    }

    public IMachineCode[] getMachineCodes()
    {
        return getLocalCodes();
    }

    /**
     * The codes of this machine. When none can be found, one code is made and recorded in the
     * registry, so that keys made for it stay valid in later runs.
     */
    public IMachineCode[] getLocalCodes()
    {
        // The first result is cached, including a generated fallback code, so later changes to the
        // machine are not seen.
        if (machineCodes != null)
            return machineCodes;
        try {
            machineCodes = MachineCodeId.getMachineCodes();
        }
        catch(RuntimeException exc){
            // the operating system is looked up by a property name that the JVM does not set
            machineCodes = IMachineCode.NO_MACHINE_CODES;
        }
        if (machineCodes.length == 0){
            String recorded = getValue(MACHINE_CODE_KEY);
            if (recorded.length() == 0){
                recorded = new MachineCodeId(null).getText();
                putValue(MACHINE_CODE_KEY, recorded);
                // Saved at once so the generated code is the same in the next run.
                saveContent();
            }
            machineCodes = new IMachineCode[] { new MachineCodeId(recorded) };
        }
        return machineCodes;
    }
}
