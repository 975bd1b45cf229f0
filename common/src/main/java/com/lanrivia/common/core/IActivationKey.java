/*
 * Product key that also carries a version, an expiration date and a day count until that date;
 * NONE is a shared empty array.
 */
package com.lanrivia.common.core;

import java.util.GregorianCalendar;

import org.eclipse.core.runtime.PluginVersionIdentifier;

public interface IActivationKey extends IProductKey
{
    IActivationKey [] NONE = new IActivationKey[0];

    PluginVersionIdentifier getVersion();
    GregorianCalendar getExpiration();
    int getDaysUntilExpiration();
}
