/*
 * Stand-in for the plug-in utilities of the maker's shared Eclipse plug-in, which is not part of
 * this project: it answers from the bundles of the running platform.
 */
package com.lanrivia.eclipse.util;

import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.osgi.framework.Bundle;

public class PluginUtilities {

    private PluginUtilities() {
    }

    /**
     * @return the root of the plug-in, or null when the platform does not run or the plug-in is
     *         missing
     */
    public static URL getInstallUrl(String pluginId) {
        return getUrl(pluginId, "/");
    }

    /**
     * @return the version of the plug-in, or null when the platform does not run or the plug-in
     *         is missing
     */
    public static PluginVersionIdentifier getVersion(String pluginId) {
        Bundle bundle = getBundle(pluginId);
        return bundle == null ? null : new PluginVersionIdentifier(bundle.getVersion().toString());
    }

    /**
     * @return the entry at the path inside the plug-in, or null when the platform does not run or
     *         the plug-in or the entry is missing
     */
    public static URL getUrl(String pluginId, String path) {
        Bundle bundle = getBundle(pluginId);
        return bundle == null ? null : bundle.getEntry(path);
    }

    private static Bundle getBundle(String pluginId) {
        return Platform.isRunning() ? Platform.getBundle(pluginId) : null;
    }
}
