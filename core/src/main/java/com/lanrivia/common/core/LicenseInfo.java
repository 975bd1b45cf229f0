package com.lanrivia.common.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Facts about the running IDE, read from the platform; plain fallbacks when no platform runs.
 */
public class LicenseInfo {

	private static final String PLATFORM_BUNDLE_ID = "org.eclipse.platform"; //$NON-NLS-1$
	private static final String RUNTIME_BUNDLE_ID = "org.eclipse.core.runtime"; //$NON-NLS-1$
	private static final String DEFAULT_IDE_NAME = "Eclipse"; //$NON-NLS-1$
	private static final String UNKNOWN_VERSION = "0.0.0"; //$NON-NLS-1$

	private LicenseInfo() {
	}

	/**
	 * @return the URL of the path in the running product's plug-in, or null when there is none
	 */
	public static URL findProductURL(IPath path) {
		Bundle bundle = getProductBundle();
		// FileLocator.find() returns null when the path is not in the bundle, so a missing product
		// and a missing file both give null.
		return bundle == null ? null : FileLocator.find(bundle, path, null);
	}

	public static InputStream openProductStream(IPath path) throws IOException {
		Bundle bundle = getProductBundle();
		if (bundle == null)
			throw new IOException("No product is running"); //$NON-NLS-1$
		// With substituteArgs false the path is used literally, and no $nl$-style segments are
		// expanded.
		return FileLocator.openStream(bundle, path, false);
	}

	/**
	 * @return this plug-in's state location in a running platform, else the temporary folder
	 */
	public static IPath getStateLocation() {
		Bundle bundle = FrameworkUtil.getBundle(LicenseInfo.class);
		// FrameworkUtil.getBundle() gives null when this class was not loaded by OSGi. Both checks
		// must pass before the platform is asked.
		if (bundle != null && Platform.isRunning())
			return Platform.getStateLocation(bundle);
		return new Path(System.getProperty("java.io.tmpdir")); //$NON-NLS-1$
	}

	public static String getIDEFullName() {
		IProduct product = Platform.isRunning() ? Platform.getProduct() : null;
		String name = product == null ? DEFAULT_IDE_NAME : product.getName();
		// Outside a running platform this gives "Eclipse 0.0.0".
		return name + " " + getIDEVersionString(); //$NON-NLS-1$
	}

	public static String getIDEVersionString() {
		if (!Platform.isRunning())
			return UNKNOWN_VERSION;
		// Falls back to the runtime bundle when the platform bundle is absent.
		Bundle bundle = Platform.getBundle(PLATFORM_BUNDLE_ID);
		if (bundle == null)
			bundle = Platform.getBundle(RUNTIME_BUNDLE_ID);
		return bundle == null ? UNKNOWN_VERSION : bundle.getVersion().toString();
	}

	public static String getIDENL() {
		// Outside a platform this is the JVM default locale, such as "en_US".
		return Platform.isRunning() ? Platform.getNL() : Locale.getDefault().toString();
	}

	private static Bundle getProductBundle() {
		IProduct product = Platform.isRunning() ? Platform.getProduct() : null;
		return product == null ? null : product.getDefiningBundle();
	}
}
