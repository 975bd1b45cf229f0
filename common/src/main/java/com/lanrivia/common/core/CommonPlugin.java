package com.lanrivia.common.core;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The plugin class responsible for starting when the plugin is loaded.
 * A compatibility check is run in a background thread after the plugin starts.
 */
public class CommonPlugin extends Plugin
{
    public final static String ID = "com.lanrivia.common.core";
    private static CommonPlugin instance;

    public static CommonPlugin getDefault()
    {
        return instance;
    }

    public void start(BundleContext context) throws Exception
    {
		super.start(context);
		// instance is set only after super.start returns without throwing.
		instance = this;

		// The check runs 20 seconds after start on a minimum-priority daemon thread. This keeps it
		// off the startup path and stops it from holding the VM open. An interrupt or a missing
		// class ends it silently.
		Thread thread = new Thread("Common Core Background Startup") {
			public void run() {
				try {
					Thread.sleep(20000);
					PlatformInfo.checkCompatibility();
				}
				catch(InterruptedException exc){}
				catch(NoClassDefFoundError err){}
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.setDaemon(true);
		thread.start();
    }
}
