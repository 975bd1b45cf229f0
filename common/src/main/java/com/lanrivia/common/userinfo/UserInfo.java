package com.lanrivia.common.userinfo;

import com.lanrivia.common.core.IUserInfo;
import com.lanrivia.common.license.ActivationRegistry;

/**
 * The user's details, each a value of the licence registry.
 */
public class UserInfo implements IUserInfo
{
    /**
     * These strings are the names the registry stores values under. Renaming one leaves values
     * saved under the old name unread.
     */
    private static final String NAME_KEY = "name";
    private static final String TITLE_KEY = "title";
    private static final String COMPANY_KEY = "company";
    private static final String ADDRESS_KEY = "address";
    private static final String CITY_KEY = "city";
    private static final String STATE_KEY = "state";
    private static final String ZIP_CODE_KEY = "zipCode";
    private static final String COUNTRY_KEY = "country";
    private static final String PHONE_KEY = "phone";
    private static final String EMAIL_KEY = "email";
    private static final String LEARN_ABOUT_KEY = "learnAbout";
    private static final String SEND_INFO_KEY = "sendInfoByEmail";
    /**
     * UPDATE_CHECK_KEY and AUTO_ACTIVATE_KEY are left out of ALL_KEYS, so an activation request
     * does not send them.
     */
    private static final String UPDATE_CHECK_KEY = "autoCheckUpdate";
    private static final String AUTO_ACTIVATE_KEY = "autoActivate";

    /**
     * Public, unlike the other key names, and also listed in ALL_KEYS.
     */
    public static final String MACHINE_DESCRIPTION_KEY = "machineDescription";

    /** The fields that an activation request sends. */
    public static final String[] ALL_KEYS = {
        NAME_KEY, TITLE_KEY, COMPANY_KEY, ADDRESS_KEY, CITY_KEY, STATE_KEY, ZIP_CODE_KEY, COUNTRY_KEY,
        PHONE_KEY, EMAIL_KEY, SEND_INFO_KEY, MACHINE_DESCRIPTION_KEY, LEARN_ABOUT_KEY
    };

    /** The system property naming the user. */
    public static final String SYSTEM_USER_NAME = "user.name";

    /**
     * Every getter and setter goes straight to the registry; this class keeps no values of its
     * own.
     */
    private final ActivationRegistry registry;

    public UserInfo(ActivationRegistry registry)
    {
        this.registry = registry;
    }

    public String getName() { return registry.getValue(NAME_KEY); }
    /**
     * Each setter returns whatever registry.putValue returns.
     */
    public boolean setName(String value) { return registry.putValue(NAME_KEY, value); }

    public String getTitle() { return registry.getValue(TITLE_KEY); }
    public boolean setTitle(String value) { return registry.putValue(TITLE_KEY, value); }

    public String getCompany() { return registry.getValue(COMPANY_KEY); }
    public boolean setCompany(String value) { return registry.putValue(COMPANY_KEY, value); }

    public String getAddress() { return registry.getValue(ADDRESS_KEY); }
    public boolean setAddress(String value) { return registry.putValue(ADDRESS_KEY, value); }

    public String getCity() { return registry.getValue(CITY_KEY); }
    public boolean setCity(String value) { return registry.putValue(CITY_KEY, value); }

    public String getState() { return registry.getValue(STATE_KEY); }
    public boolean setState(String value) { return registry.putValue(STATE_KEY, value); }

    public String getZipCode() { return registry.getValue(ZIP_CODE_KEY); }
    public boolean setZipCode(String value) { return registry.putValue(ZIP_CODE_KEY, value); }

    public String getCountry() { return registry.getValue(COUNTRY_KEY); }
    public boolean setCountry(String value) { return registry.putValue(COUNTRY_KEY, value); }

    public String getPhone() { return registry.getValue(PHONE_KEY); }
    public boolean setPhone(String value) { return registry.putValue(PHONE_KEY, value); }

    public String getEmail() { return registry.getValue(EMAIL_KEY); }
    public boolean setEmail(String value) { return registry.putValue(EMAIL_KEY, value); }

    public String getMachineDescription() { return registry.getValue(MACHINE_DESCRIPTION_KEY); }
    public boolean setMachineDescription(String value) { return registry.putValue(MACHINE_DESCRIPTION_KEY, value); }

    public String getLearnAbout() { return registry.getValue(LEARN_ABOUT_KEY); }
    public boolean setLearnAbout(String value) { return registry.putValue(LEARN_ABOUT_KEY, value); }

    /**
     * The default constants are not declared in this class, so they come from IUserInfo.
     */
    public boolean getAutoCheckForUpdates() { return registry.getBooleanValue(UPDATE_CHECK_KEY, UPDATE_CHECK_DEFAULT_VALUE); }
    /**
     * The setter's name differs from the getter's, getAutoCheckForUpdates, but both use
     * UPDATE_CHECK_KEY.
     */
    public boolean setAutoCheckUpdate(boolean auto) { return registry.putValue(UPDATE_CHECK_KEY, auto); }

    public boolean getSendInfoByEmail() { return registry.getBooleanValue(SEND_INFO_KEY, EMAIL_INFO_DEFAULT_VALUE); }
    public boolean setSendInfoByEmail(boolean info) { return registry.putValue(SEND_INFO_KEY, info); }

    public boolean getAutoActivate() { return registry.getBooleanValue(AUTO_ACTIVATE_KEY, AUTO_ACTIVATE_DEFAULT_VALUE); }
    public boolean setAutoActivate(boolean auto) { return registry.putValue(AUTO_ACTIVATE_KEY, auto); }

    /**
     * The setters never call this, so it has to be called after setting fields; calling it once
     * covers several setters.
     */
    public void saveContent()
    {
        registry.saveContent();
    }
}
