package com.lanrivia.common.core;

import com.lanrivia.eclipse.debug.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.osgi.framework.Bundle;

/**
 * Facts about the running IDE, read from the platform; plain fallbacks when no platform runs.
 */
public class PlatformInfo
{
    private static final String PLATFORM_BUNDLE_ID = "org.eclipse.platform";
    private static final String RUNTIME_BUNDLE_ID = "org.eclipse.core.runtime";

    private PlatformInfo()
    {
    }

    /**
     * @return the version of the platform plug-in, else of the runtime; IProduct.UNKNOWN_VERSION
     *         when no platform runs
     */
    public static PluginVersionIdentifier getEclipseVersion()
    {
        Bundle bundle = getPlatformBundle();
        return bundle == null ? IProduct.UNKNOWN_VERSION : new PluginVersionIdentifier(bundle.getVersion().toString());
    }

    /**
     * @return the qualifier of the platform's version, or "" when there is none
     */
    public static String getEclipseBuildName()
    {
        Bundle bundle = getPlatformBundle();
        return bundle == null ? "" : bundle.getVersion().getQualifier();
    }

    public static String getIDEName()
    {
        org.eclipse.core.runtime.IProduct product = Platform.isRunning() ? Platform.getProduct() : null;
        return product == null ? "Eclipse" : product.getName();
    }

    public static String getIDEVersionString()
    {
        return getEclipseVersion().toString();
    }

    public static String getIDENL()
    {
        return Platform.isRunning() ? Platform.getNL() : Locale.getDefault().toString();
    }

    /**
     * Logs a warning for each installed product that is not compatible with the running IDE.
     */
    public static void checkCompatibility()
    {
        IProduct[] products = Products.getAllProducts();
        for (int i = 0; i < products.length; i++){
            if (!products[i].isInstalled() || products[i].isCompatibleWithIDE())
                continue;
            StringWriter warning = new StringWriter();
            products[i].printIDECompatibilityWarningMessage(new PrintWriter(warning, true));
            Logger.log(warning.toString().trim());
        }
    }

    private static Bundle getPlatformBundle()
    {
        if (!Platform.isRunning())
            return null;
        Bundle bundle = Platform.getBundle(PLATFORM_BUNDLE_ID);
        return bundle != null ? bundle : Platform.getBundle(RUNTIME_BUNDLE_ID);
    }
}
