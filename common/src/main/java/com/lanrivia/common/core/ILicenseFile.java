/*
 * Store of raw license name-value pairs plus serial numbers and activation keys. Every put, add
 * and remove reports its outcome as a boolean, and saveContent persists the content.
 */
package com.lanrivia.common.core;

public interface ILicenseFile
{
    // Raw Key-Value mappings
    String getValue(String key);
    boolean putValue(String name, String value);
    boolean putValue(String name, boolean value);
    boolean putValue(String name, int value);
    boolean putValue(String name, long value);

    // Serial Numbers
    ISerialNumber [] getSerialNumbers();
    boolean add(ISerialNumber key);
    boolean remove(ISerialNumber key);

    // Activation Keys
    IActivationKey [] getActivationKeys();
    boolean add(IActivationKey key);
    boolean remove(IActivationKey key);

    boolean saveContent();
}
