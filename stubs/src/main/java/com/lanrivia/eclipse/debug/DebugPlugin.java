/*
 * Stand-in for the plug-in class of the maker's shared Eclipse plug-in, which is not part of this
 * project: the platform starts it, and it gives the plug-in's state location.
 */
package com.lanrivia.eclipse.debug;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class DebugPlugin extends Plugin {

    private static DebugPlugin instance;

    /**
     * @return the started plug-in, or null when no platform started it
     */
    public static DebugPlugin getDefault() {
        return instance;
    }

    public void start(BundleContext context) throws Exception {
        super.start(context);
        instance = this;
    }

    public void stop(BundleContext context) throws Exception {
        instance = null;
        super.stop(context);
    }
}
