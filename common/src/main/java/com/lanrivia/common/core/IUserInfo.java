/*
 * User contact details and preferences; each value has a getter and a setter that returns a
 * boolean, and saveContent stores them. The constants are the starting values for the
 * update-check, email-info and auto-activate flags and the update interval.
 */
package com.lanrivia.common.core;

public interface IUserInfo
{
    public final static boolean UPDATE_CHECK_DEFAULT_VALUE = true;
    /**
     * Interval used together with UPDATE_CHECK_DEFAULT_VALUE.
     */
    public final static int UPDATE_DAYS_DEFAULT_VALUE = 14;
    public final static boolean EMAIL_INFO_DEFAULT_VALUE = true;
    public final static boolean AUTO_ACTIVATE_DEFAULT_VALUE = true;

    String getName();
    boolean setName(String value);

    String getTitle();
    boolean setTitle(String value);

    String getCompany();
    boolean setCompany(String value);

    String getAddress();
    boolean setAddress(String value);

    String getCity();
    boolean setCity(String value);

    String getState();
    boolean setState(String value);

    String getZipCode();
    boolean setZipCode(String value);

    String getCountry();
    boolean setCountry(String value);

    String getPhone();
    boolean setPhone(String value);

    String getEmail();
    boolean setEmail(String value);

    /**
     * The setter's name is setAutoCheckUpdate, which differs from the getter's name
     * getAutoCheckForUpdates.
     */
    boolean getAutoCheckForUpdates();
    boolean setAutoCheckUpdate(boolean auto);

    boolean getSendInfoByEmail();
    boolean setSendInfoByEmail(boolean info);

    String getMachineDescription();
    boolean setMachineDescription(String value);

    String getLearnAbout();
    boolean setLearnAbout(String value);

    boolean getAutoActivate();
    boolean setAutoActivate(boolean auto);

    void saveContent();
}
