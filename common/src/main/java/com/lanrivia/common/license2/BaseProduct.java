package com.lanrivia.common.license2;

import com.lanrivia.common.activation3.ActivationKey;
import com.lanrivia.common.license.mode.EvaluationMode;
import com.lanrivia.common.license.mode.LicenseResultFactory;
import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.license.mode.MaintenanceMode;
import com.lanrivia.common.license.mode.PurchasedMode;
import com.lanrivia.common.license.mode.PerpetualMode;
import com.lanrivia.common.license.mode.SubscriptionMode;
import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.license.ActivationRegistry;
import com.lanrivia.common.license.LicenseLoader;
import com.lanrivia.common.license.Loadable;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IMachineCode;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.core.PlatformInfo;
import com.lanrivia.common.core.Products;
import com.lanrivia.eclipse.debug.Logger;
import com.lanrivia.eclipse.util.PluginUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PluginVersionIdentifier;

public abstract class BaseProduct implements IProduct {

	private static final String VERSION_PROPERTY_KEY			= Base32Util.decodeKeepingOthers("VVRTYRTPYMZJGGSCWCAAN8M684C290");
	private static final String VERSION_FILE					= Base32Util.decodeKeepingOthers("AVPS4RRPMM0JUESESCMAK866H4H240YYAW");
	private static final String BUILD_FILE						= Base32Util.decodeKeepingOthers("6V0T7RRPRMUJUESESCMAK866H4H240YYAW");
	private static final String BUILD_PROPERTY_KEY				= Base32Util.decodeKeepingOthers("SU9TVRWPKM");
	private static final String ACTIVATION_MARKER_SUFFIX		= Base32Util.decodeKeepingOthers("6TVT4RJNJMJJKFJEWCAAH8");
	private static final String UNKNOWN_BUILD					= Base32Util.decodeKeepingOthers("WTFTNQ5PRMSJFG8DNCTAG8X6");
	
	private static final String PLATFORM_TAG					= Base32Util.decodeKeepingOthers("6TXT0R4PMMYJSGADKC");
	private static final String MODE_LOOKUP_TAG					= Base32Util.decodeKeepingOthers("TVPSYRMP3MSJCFWECC9A5525D412XXWYSVSUVSQQMNGGSHSFCDBB");
	private static final String COMPUTE_MODE_TAG				= Base32Util.decodeKeepingOthers("TVPSYRMP3MSJCFWECC9A55D6E402WZ5YTT2U2SPQNN");
	private static final String MERGE_MODE_TAG					= Base32Util.decodeKeepingOthers("TV3TZR0PGKYJMGQEEC77F8G624Y170VVSV3URSMMZNFJXHFFPDTB66F7F52311DZ");
	private static final String PARENT_MODE_MESSAGE				= "parent mode accepted over local mode";
	private static final String KEY_REJECTED_TAG				= Base32Util.decodeKeepingOthers("ZV2T8RJNUMPJFGBB8B8AQ8A6N4Y1F02Y6W3UPPWQNN6K");
	private static final String VERSION_REJECTED_TAG			= Base32Util.decodeKeepingOthers("ZV2T8RJNUMPJFGBBTCAAN8A60392XX7YCW2UPRQQ1N");
	private static final String MODE_REQUEST_TAG				= Base32Util.decodeKeepingOthers("TVPSPRSPMMHJDDPEPC9A88");
	private static final String KEY_LABEL						= Base32Util.decodeKeepingOthers("1VTTBR");
	private static final String MODE_BASE_TAG					= Base32Util.decodeKeepingOthers("2V3TPRJNUMFFRGREBCAA");
	private static final String PARENT_LABEL					= Base32Util.decodeKeepingOthers("3V3TQRPP");
	private static final String PARENT_PRODUCT_LABEL			= Base32Util.decodeKeepingOthers("6VPS4RPPWM0J");
	private static final String PARENT_MODE_LABEL				= Base32Util.decodeKeepingOthers("6VPS4RPPWM0JDDPEPC9A88");
	private static final String PRODUCT_LABEL					= Base32Util.decodeKeepingOthers("6V6T1RNP3MGJYG");
	private static final String VERSION_LABEL					= Base32Util.decodeKeepingOthers("9VTTRRNPUKJJ3G");
	private static final String SERIAL_LABEL					= Base32Util.decodeKeepingOthers("9VTT4RTPGKSJTFXEMC");

	/**
	 * A product id paired with a version number.
	 */
	public static class ProductSpec {
		public final String productId;
		public final int version;
		public ProductSpec(String productId, int version) {
			this.productId = productId;
			this.version = version;
		}
	}

	
	// -------------------------------- Products registered with BaseProduct --------------------------------
	
	private static BaseProduct[] registeredProducts = new BaseProduct[0];
	
	public static IProduct[] getRegisteredProducts() {
		return registeredProducts;
	}
	
	/**
	 * Return the first registered product matching the given key,
	 * or Products.UNKNOWN if none matches.
	 */
	public static IProduct findProduct(IProductKey key) {
		if (key != null) {
			for (int i = 0; i < registeredProducts.length; i++) {
				BaseProduct p = registeredProducts[i];
				// The first registered product that matches wins, so registration order decides
				// between products that accept the same key.
				if (p.matchesKey(key)) {
					return p;
				}
			}
		}
		return Products.UNKNOWN;
	}
	
	protected BaseProduct() {
		// Add 'this' to the end of the array
		int len = registeredProducts.length;
		// Grows the array by one on every construction, so every instance, including repeated
		// instances of one subclass, is registered in creation order.
		BaseProduct[] newArray = new BaseProduct[len + 1];
		System.arraycopy(registeredProducts, 0, newArray, 0, len);
		newArray[len] = this;
		registeredProducts = newArray;
	}
	
	/**
	 * Return the product id (not a plugin id) of this product.
	 */
	public abstract String getProductId();

	protected abstract boolean matchesKey(IProductKey key);


	// -------------------------------- General Product behaviors --------------------------------

	/**
	 * Given the identifier for a plugin, return true if the plugin has an install URL.
	 */
	public static boolean hasInstallUrl(String pluginId) {
		if (PluginUtilities.getInstallUrl(pluginId) != null)
			return true;
		return false;
	}
	
	private PluginVersionIdentifier version;

	/**
	 * Return this product's version.
	 * Not null. Return IProduct.UNKNOWN_VERSION instead.
	 */
	public PluginVersionIdentifier getVersion() {
		if (version != null) {
			return version;
		}

		boolean running;
		try {
			// NoClassDefFoundError means the Eclipse runtime is not on the classpath; the product
			// is then treated as unknown instead of failing.
			running = org.eclipse.core.runtime.Platform.isRunning();
		} catch (NoClassDefFoundError e) {
			System.out.println(e);
			version = UNKNOWN_VERSION;
			return version;
		}
		if (running) {
			// Inside a running platform the version comes from the plugin; outside it, the version
			// comes from a public static "version" field on the marker class.
			version = readPluginVersion(getPluginId());
			return version;
		}

		if (!isInstalled()) {
			version = UNKNOWN_VERSION;
			return version;
		}

		String className = getMarkerClassName();
		try {
			Class c = getClass().getClassLoader().loadClass(className);
			Field f = c.getField("version");
			String ver = (String) f.get(null);
			// The result is cached even when it is UNKNOWN_VERSION, so a failed lookup is not
			// retried.
			version = new PluginVersionIdentifier(ver);
		} catch (Exception e) {
			Logger.log(Base32Util.decodeKeepingOthers("XUPSVRWPMMHJDDWEPC77A866K4ZZH0YY9W8UWS0QXNGGUHGFAA")
					 + getName(), e);
			version = UNKNOWN_VERSION;
		}
		return version;
	}

	/**
	 * @return non-null; IProduct.UNKNOWN_VERSION if the version cannot be read
	 */
	public static PluginVersionIdentifier readPluginVersion(String pluginId) {
		PluginVersionIdentifier value = null;
		try {
			value = PluginUtilities.getVersion(pluginId);
		} catch (Exception e) {
		}
		if (value == null) {
			value = UNKNOWN_VERSION;
		}
		return value;
	}
	
	private String build;

	/**
	 * Return this product's build.
	 * Not null. Return "UNKNOWN" instead.
	 */
	public String getBuild() {
		if (build != null) {
			return build;
		}
		
		boolean running;
		try {
			running = org.eclipse.core.runtime.Platform.isRunning();
		} catch (NoClassDefFoundError e) {
			System.out.println(e);
			build = "UNKNOWN";
			return build;
		}
		if (running) {
			build = readBuild(getPluginId());
			return build;
		}

		if (!isInstalled()) {
			build = "UNKNOWN";
			return build;
		}

		String className = getMarkerClassName();
		try {
			Class c = getClass().getClassLoader().loadClass(className);
			Field f = c.getField(BUILD_PROPERTY_KEY);
			// The build is read from a public static field on the marker class, named by
			// BUILD_PROPERTY_KEY; a null field value becomes "UNKNOWN".
			build = (String) f.get(null);
			if (build == null) {
				build = "UNKNOWN";
			}
		} catch (Exception e) {
			Logger.log(Base32Util.decodeKeepingOthers("XUPSVRWPMMHJDDWEPC777866K422D06Y0W3USSMMJM2KNHPFCD88A9H7J500")
					 + getName(), e);
			build = "UNKNOWN";
		}
		return build;
	}

	/**
	 * Return the name of a class provided by this product, used to detect it
	 * and read its version and build when the platform is not running;
	 * or null if there is none.
	 */
	protected String getMarkerClassName() {
		return null;
	}
	
	/**
	 * Returns the plugin id of this product.
	 * Returns the first installed plugin id, otherwise the first candidate id.
	 */
	public final String getPluginId() {
		String pluginIds[] = getPluginIds();
		for (int i = 0; i < pluginIds.length; i++) {
			if (hasInstallUrl(pluginIds[i])) {
				return pluginIds[i];
			}
		}
		// Throws ArrayIndexOutOfBoundsException if getPluginIds returns an empty array.
		return pluginIds[0];
	}
	
	/**
	 * Return true if this product is installed, running or not; otherwise, false.
	 */
	public final boolean isInstalled() {
		boolean running;
		try {
			running = Platform.isRunning();
		} catch (NoClassDefFoundError e) {
			System.out.println(e);
			return false;
		}
		if (running) {
			String pluginIds[] = getPluginIds();
			for (int i = 0; i < pluginIds.length; i++) {
				if (hasInstallUrl(pluginIds[i])) {
					return true;		// we have verified that this product's plugin is installed
				}
			}
			return false;
		}

		String className = getMarkerClassName();
		// With no marker class and no running platform, the product cannot be detected and counts
		// as not installed.
		if (className == null) {
			return false;	// nothing specific to look for
		}
		try {
			Class c = getClass().getClassLoader().loadClass(className);
			return (c != null);
		} catch (Exception e) {
			Logger.log(Base32Util.decodeKeepingOthers("XUPSVRWPMMHJDDWEPC7798A6D412XXWY3WQT6S4QJJ")
					 + className
					 + Base32Util.decodeKeepingOthers("SSUT1R2PHH")
					 + getName(), e);
			return false;
		}
	}

	/**
	 * Return the candidate plugin ids of this product.
	 */
	public abstract String[] getPluginIds();
	
	/**
	 * Returns the build of a given plugin read from its build properties file.
	 * Not null (if missing then return "UNKNOWN")
	 */
	public static String readBuild(String pluginId) {
		URL url = PluginUtilities.getUrl(pluginId, BUILD_FILE);
		if (url != null) {
			Properties props = new Properties();
			InputStream is = null;
			try {
				is = url.openStream();
				props.load(is);
			} catch (IOException e) {
				Logger.log(e);
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (Exception e) {
					Logger.log(e);
				}
			}
			String value = props.getProperty(BUILD_PROPERTY_KEY);
			// A missing or placeholder build value is replaced by the start date and time from
			// Products, so a development build still gets a parseable date.
			if (value == null || value.equals(UNKNOWN_BUILD)) {
				return Products.getStartDateTimeString();
			}
			// An empty value falls through to "UNKNOWN".
			if (value.length() > 0) {
				return value;
			}
		}
		return "UNKNOWN";
	}

	private GregorianCalendar buildDate;

	/**
	 * Return this product's build date or null.
	 * 
	 * @see #getBuild
	 */
	public GregorianCalendar getBuildDate() {
		if (buildDate == null) {
			buildDate = parseBuildDate(getBuild());
		}
		return buildDate;
	}

	/**
	 * Parse the given build date string into a calendar.
	 * Return the current date for a missing or unknown build.
	 * Return null if the given text cannot be parsed.
	 */
	public static GregorianCalendar parseBuildDate(String buildString) {
		// An unknown build counts as built today, so date checks against key expiration use the
		// current date.
		if (buildString == null || buildString.equals(UNKNOWN_BUILD)) {
			return new GregorianCalendar();
		}

		// ensure 8 digits
		if (buildString.length() < 8) {
			return null;
		}
		// Only the first 8 characters must be digits; anything after them may be free text.
		for (int i = 0; i < 8; i++) {
			if (!Character.isDigit(buildString.charAt(i))) {
				return null;
			}
		}

		// parse 8 digits as year, month, day
		try {
			int year	= Integer.parseInt(buildString.substring(0, 4));
			int month	= Integer.parseInt(buildString.substring(4, 6));
			int day		= Integer.parseInt(buildString.substring(6, 8));
			// Calendar months are zero-based. For example, "20100315" gives year 2010, month index
			// 2 (March) and day 15. Trailing characters after the first 8 digits are ignored.
			return new GregorianCalendar(year, month - 1, day);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String getSupportEmailAddress() {
		return "";
	}

	public String getInfoEmailAddress() {
		return "";
	}

	public String getSalesEmailAddress() {
		return "";
	}
	
	public String getBuyItNowURL() {
		return null;
	}

	/**
	 * Return the products that are related to this product.
	 */
	public abstract IProduct[] getRelatedProducts();

	/**
	 * Return the most encompassing product that has a 'full' mode.
	 * Not null. Return this product at a minimum.
	 */
	public IProduct getMostEncompassingFullyEnabledPurchasableProduct() {
		IProduct relative = getFullyEnabledProduct(getRelatedProducts());
		if (relative == null) {
			return this;
		}
		return relative;
	}

	/**
	 * Return the most encompassing product that has a 'full' mode
	 * or the best available mode
	 * or this product if none are enabled.
	 * Not null. Return this product at a minimum.
	 */
	public IProduct getMostEncompassingBestEnabledPurchasableProduct() {
		IProduct relatives[] = getRelatedProducts();
		
		IProduct relative = getBestEnabledProduct(relatives);
		if (relative == null) {
			return this;
		}
		// A fully enabled relative beats this product; after that, this product's full mode beats
		// a relative's partial mode.
		if (relative.isFullyEnabled()) {
			return relative;
		}
		if (isFullyEnabled()) {
			return this;
		}

		// well, if we don't have full for a relative plus ourself, look for partial
		if (relative.isAtLeastPartiallyEnabled()) {
			return relative;
		}
		if (isAtLeastPartiallyEnabled()) {
			return this;
		}

		// Neither one is enabled, so the relative found by installation alone is returned.
		return relative;
	}

	/**
	 * Print a description of any associated license to a given writer.
	 */
	public void printLicenseDescription(PrintWriter w) {
		ISerialNumber serialNumber		= getSerialNumber();
		IActivationKey activationKey	= getActivationKey();

		// print product name only if there is more info
		if (serialNumber != null || activationKey != null) {
			w.println(getName());
		}

		if (serialNumber != null) {
			w.print("    ");
			w.println(serialNumber.getText());
		}

		if (activationKey != null) {
			int days = activationKey.getDaysUntilExpiration();

			w.print("    ");
			w.println(activationKey.getText());

			LicenseResult mode = getMode();
			if (mode instanceof PerpetualMode) {
				// The remaining days are shown only when fewer than 15 remain; zero or negative
				// days print "expired".
				if (days < 15) {
					w.print("    ");
					w.print("    ");
					if (days < 1) {
						w.println("expired");
					} else {
						w.print(days);
						w.println(" days left in support period");
					}
				}
				if (!isCompatibleWithIDE()) {
					w.print("    ");
					w.print("    ");
					w.print("for use in ");
					w.print(getExpectedEclipseText());
					w.print(" only");
				}
			} else if (mode instanceof EvaluationMode) {
				w.print("    ");
				w.print("    ");
				if (days < 1) {
					w.println("expired");
				} else {
					w.print(days);
					w.println(" days left in the evaluation period");
				}
			} else if (mode instanceof MaintenanceMode) {
				if (days < 15) {
					w.print("    ");
					w.print("    ");
					if (days < 1) {
						w.println("expired");
					} else {
						w.print(days);
						w.println(" days left before new activation key is needed");
					}
				}
			} else if (mode instanceof LicenseResultFactory) {
				w.print("    ");
				w.print("    ");
				// LicenseResultFactory results can come with a key, so this branch reports why
				// that key did not license the product.
				if (activationKey.getDaysUntilExpiration() > 0) {
					if (serialNumber == null) {
						w.println("missing serial number");
					} else {
						w.print("for version ");
						w.print(activationKey.getVersion());
						w.println(" or before and support period has expired");
					}
				} else {
					w.println("expired");
				}
			}
		}
	}

	public boolean isFullyEnabled() {
		return getMode().isFullyEnabled();
	}

	public boolean isEvaluation() {
		return getMode().isEvaluation();
	}

	public boolean isPurchased() {
		return getMode().isPurchased();
	}

	public boolean isNonCommercial() {
		return getMode().isNonCommercial();
	}

	public boolean isOEM() {
		return getMode().isOEM();
	}

	public boolean isAtLeastPartiallyEnabled() {
		return getMode().isAtLeastPartiallyEnabled();
	}

	/**
	 * Return the name of the current mode.
	 */
	public String getModeName() {
		return getMode().getModeName();
	}

	public ISerialNumber getSerialNumber() {
		return getMode().getSerialNumber();
	}

	/**
	 * Return the activation key of the current mode;
	 * otherwise, return null.
	 */
	public IActivationKey getActivationKey() {
		return getMode().getActivationKey();
	}
	
	private LicenseResult mode;
	private static Loadable modeListener = null;
	
	/**
	 * Return the product's mode, computed once and cached
	 * until the registry is reloaded.
	 * Affected by registered keys.
	 */
	public LicenseResult getMode() {
		if (mode == null) {
			// The mode must be cached before the listener is registered and logged, so the debug
			// output shows the computed value.
			mode = computeMode();
			// The listener is static and registered once for all products, so one registry reload
			// clears the cached mode of every registered product.
			if (modeListener == null) {
				modeListener = new Loadable() {
					public void load() {
						for (int i = 0; i < registeredProducts.length; i++) {
							// Only the cache is cleared here; each product recomputes its mode
							// lazily on its next getMode call.
							registeredProducts[i].resetMode();
						}
					}
				};
				ActivationRegistry.getInstance().register(modeListener);
			}
			Base32Util.printDebug(MODE_LOOKUP_TAG,
					new Object[] { PRODUCT_LABEL, this,
					MODE_REQUEST_TAG, mode });
		}
		return mode;
	}

	/**
	 * By default, merge the modes of the registered activation keys,
	 * then merge in the modes of the related products.
	 */
	protected LicenseResult computeMode() {
		LicenseResult mode = LicenseResultFactory.createUnlicensed();
		
		// merge the modes of all registered activation keys
		IActivationKey keys[] = ActivationRegistry.getInstance().getActivationKeys();
		for (int i = 0; i < keys.length; i++) {
			// Keys are merged in registry order, starting from unlicensed, so the result is
			// whatever merge yields across all keys and never less than unlicensed.
			mode = mode.merge(getModeFor(keys[i]));
		}
		
		Base32Util.printDebug(COMPUTE_MODE_TAG,
				new Object[] { PRODUCT_LABEL, this,
				MODE_BASE_TAG, mode });
		
		// increase mode with parent mode
		IProduct parentProducts[] = getRelatedProducts();
		for (int i = 0; i < parentProducts.length; i++) {
			// The cast assumes every related product is a BaseProduct; any other IProduct here
			// throws ClassCastException.
			mode = mergeParentMode(mode, (BaseProduct) parentProducts[i]);
		}
		
		return mode;
	}

	protected void resetMode() {
		mode = null;
	}
	
	/**
	 * Return the product's possible mode from a given activation key.
	 */
	public abstract LicenseResult getModeFor(IActivationKey key);

	/**
	 * Return the given product's mode if merging it raises the base mode,
	 * it has an activation key and this product's build date is not after
	 * that key's expiration; otherwise, return the given base mode.
	 */
	public LicenseResult mergeParentMode(LicenseResult baseMode, BaseProduct parentProduct) {
		LicenseResult parentMode = parentProduct.getMode();
		Base32Util.printDebug(MERGE_MODE_TAG,
				  new Object[] {	PRODUCT_LABEL, this,
								PARENT_LABEL, baseMode,
								PARENT_PRODUCT_LABEL, parentProduct,
								PARENT_MODE_LABEL, parentMode	});

		// Merging returns the base instance itself when the parent adds nothing, so the identity
		// comparison means the parent mode does not rank above the base.
		if (baseMode.merge(parentMode) == baseMode) {
			return baseMode;
		}

		IActivationKey parentKey = parentMode.getActivationKey();
		if (parentKey == null) {
			return baseMode;
		}
		
		GregorianCalendar buildDate =  getBuildDate();
		// A product built after the parent key expires cannot inherit the parent mode. An
		// unparseable build date (null) also keeps the base mode.
		if (buildDate == null || buildDate.after(parentKey.getExpiration())) {
			return baseMode;
		}
	
		Base32Util.printDebug(PARENT_MODE_MESSAGE,
					  new Object[] {	PRODUCT_LABEL, this,
								PARENT_LABEL, baseMode,
								PARENT_PRODUCT_LABEL, parentProduct,
								PARENT_MODE_LABEL, parentMode	});
		
		return parentMode;
	}

	/* ******************** Support methods for building perpetual and subscription serial numbers and activation keys ******************** */

	/**
	 * Return a mode from a serial and key.
	 * Always return a mode.
	 * Not null (possibly Unlicensed).
	 */
	public static LicenseResult createMode(IActivationKey key, 
								ProductSpec[] perpetualSpecs, ProductSpec purchasedSpec, ProductSpec subscriptionSpec, String evaluationId, String maintenanceId,
								GregorianCalendar requiredBuildDate) {
		if (key != null) {
			ActivationRegistry registry = ActivationRegistry.getInstance();
			
			// test the key against the perpetual serial
			String productId = key.getProductId();
			// The key's product id is compared without case. Perpetual specs are tried first, then
			// subscription, then purchased, then evaluation, then maintenance, and the first valid
			// match wins.
			for (int i = 0; i < perpetualSpecs.length; i++) {
				if (productId.equalsIgnoreCase(perpetualSpecs[i].productId)) {
					ISerialNumber serial = findSerialNumber(registry, key, perpetualSpecs[i]);
					if (serial != null) {
						if (isKeyValid(registry, key)) {
							return new PerpetualMode(serial, key, requiredBuildDate);
						}
						// A matching serial with a key that fails validation does not end the
						// search; later specs may still match.
						Base32Util.printDebug(KEY_REJECTED_TAG,
								new Object[] { SERIAL_LABEL, serial,	KEY_LABEL, key });
					}
				}
			}

			// test the key against the subscription serial
			if (subscriptionSpec != null && productId.equalsIgnoreCase(subscriptionSpec.productId)) {
				ISerialNumber serial = findSerialNumber(registry, key, subscriptionSpec);
				if (serial != null) {
					if (isKeyValid(registry, key)) {
						return new SubscriptionMode(serial, key, requiredBuildDate);
					}
					Base32Util.printDebug(KEY_REJECTED_TAG,
							new Object[] { SERIAL_LABEL, serial,	KEY_LABEL, key });
				}
			}
			
			// test the key against the purchased serial
			if (purchasedSpec != null && productId.equalsIgnoreCase(purchasedSpec.productId)) {
				ISerialNumber serial = findSerialNumber(registry, key, purchasedSpec);
				if (serial != null) {
					if (isKeyValid(registry, key)) {
						return new PurchasedMode(serial, key);
					}
					Base32Util.printDebug(KEY_REJECTED_TAG,
							new Object[] { SERIAL_LABEL, serial,	KEY_LABEL, key });
				}
			}

			// not authorized by a serial, so test for evaluation
			if (productId.equalsIgnoreCase(evaluationId) && isKeyValid(registry, key)) {
				return new EvaluationMode(key);
			}
			if (productId.equalsIgnoreCase(maintenanceId) && isKeyValid(registry, key)) {
				return new MaintenanceMode(key);
			}
		}

		// perpetual and subscription mode requires both key and serial
		return LicenseResultFactory.createUnlicensed();
	}

	/**
	 * Return the registered serial numbers for the given product ids.
	 * Not null.
	 */
	public static ISerialNumber[] getSerialNumbersFor(String productIds[]) {
		Collection list = new ArrayList();
		
		ISerialNumber[] serials = ActivationRegistry.getInstance().getSerialNumbers();
		for (int i = 0; i < serials.length; i++) {
			ISerialNumber serial = serials[i];
			String productId = serial.getProductId();
			for (int j = 0; j < productIds.length; j++) {
				if (productId.equalsIgnoreCase(productIds[j])) {
					list.add(serial);
					break;
				}
			}
		}
		
		return (ISerialNumber[]) list.toArray(new ISerialNumber[list.size()]);
	}

	/**
	 * Return the serial number for a given key product and version.
	 * null -> not found.
	 */
	public static ISerialNumber findSerialNumber(ActivationRegistry registry, IActivationKey key, ProductSpec fields) {
		if (key == null) {
			return null;
		}

		// search the registered serials from last to first
		String productId = key.getProductId();
		ISerialNumber[] serials = registry.getSerialNumbers();
		// Searches from last to first so the most recently registered matching serial wins when
		// there are duplicates.
		for (int i = serials.length; --i >= 0;) {
			ISerialNumber serial = serials[i];
			// Only the key's product id and the spec's version are compared, not the spec's
			// product id.
			if (matchesSpec(serial, productId, fields.version)) {
				return serial;
			}
		}
		
		// no match
		return null;
	}

	/**
	 * Return true if a given serial matches one of the given specs.
	 * Return false if the serial is wrong.
	 */
	public static boolean matchesAnySpec(ISerialNumber serial, ProductSpec[] fields) {
		for (int i = 0; i < fields.length; i++) {
			if (matchesSpec(serial, fields[i].productId, fields[i].version)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Return true if the given serial matches the product spec.
	 * Return false if the serial is wrong.
	 */
	public static boolean matchesSpec(ISerialNumber serial, String productId, int version) {
		if (serial == null || !serial.getProductId().equalsIgnoreCase(productId)) {
			return false;
		}
		// if serial doesn't allow for this version
		if (!isVersionAllowed(serial, version)) {
			Base32Util.printDebug(VERSION_REJECTED_TAG,
					new Object[] { SERIAL_LABEL, serial,	VERSION_LABEL, new Integer(version) });
			return false;
		}
		return true;
	}

	/**
	 * Return true if the serial allows the given version; currently every version is allowed.
	 */
	private static boolean isVersionAllowed(ISerialNumber serial, int version) {
		return true;
	}

	/**
	 * Return true if the mode for the given key is at least partially enabled.
	 */
	public boolean isValid(IActivationKey key) {
		return getModeFor(key).isAtLeastPartiallyEnabled();
	}

	/**
	 * Check the key's trailing hash against the machine codes
	 * and the registry's stored values.
	 * Return false if the key does not check out.
	 */
	public static boolean isKeyValid(ActivationRegistry registry, IActivationKey key) {
		if (key == null)
			return false;
		
		String productId = Base32Util.toUpperInvariant(key.getProductId());
		String base = key.getTrailing();
		String hash = Base32Util.lastEight(base);
		if (hash == null) {
			return false;
		}
		// Strips the trailing hash so only the payload is checked; a payload shorter than 7
		// characters is rejected before any hash comparison.
		base = base.substring(0, base.length() - hash.length());
		if (base.length() < 7) {
			return false;
		}

		IMachineCode machineCodes[] = registry.getMachineCodes();
		for (int i = 0; i < machineCodes.length; i++) {
			// Each registered machine code is tried in turn, so a key issued for any one of this
			// machine's codes is accepted.
			String text = machineCodes[i].getText() + productId + base;
			if (Base32Util.matchesLegacy(text, hash)) {
				return true;
			}
		}

		String fixed1 = registry.getValue(LicenseLoader.productKeyName);
		String fixed2 = registry.getValue(LicenseLoader.licenseFileName);
		// The disabled check runs before the emptiness check, so a disabled fixed value rejects
		// the key even when both values are present.
		if (registry.isDisabled(fixed2)) {
			return false;
		}
		// When no machine code matched, the key can still pass against the two fixed registry
		// values, but only if both are non-empty.
		if (fixed1.length() <= 0 || fixed2.length() <= 0) {
			return false;
		}
		return Base32Util.matchesLegacy(fixed1 + fixed2 + productId + base, hash);
	}

	/**
	 * Create and register a new activation key for this product, once per given name.
	 * Return null if one was already created.
	 */
	public IActivationKey createActivationKey(String userName) {
		ActivationRegistry registry = ActivationRegistry.getInstance();
		String markerKey = userName + BaseProduct.ACTIVATION_MARKER_SUFFIX;
		// The marker value under the user name ensures only one key is created per name, even
		// across restarts, because the registry is saved.
		if (registry.getBooleanValue(markerKey, false)) {
			return null;
		}
		// Uses the first machine code, so the registry must hold at least one, otherwise this
		// throws ArrayIndexOutOfBoundsException.
		ActivationKey key = new ActivationKey(userName, this.getVersion(), 3, ActivationRegistry.getInstance().getMachineCodes()[0]);
		registry.add(key);
		registry.putValue(markerKey, true);
		registry.saveContent();
		return key;
	}

	/**
	 * Return the registered activation keys for the given product ids.
	 * Not null.
	 */
	public static IActivationKey[] getActivationKeysFor(String productIds[]) {
		Collection list = new ArrayList();
		
		IActivationKey[] keys = ActivationRegistry.getInstance().getActivationKeys();
		for (int i = 0; i < keys.length; i++) {
			IActivationKey key = keys[i];
			String productId = key.getProductId();
			for (int j = 0; j < productIds.length; j++) {
				if (productId.equalsIgnoreCase(productIds[j])) {
					list.add(key);
					break;
				}
			}
		}
		
		return (IActivationKey[]) list.toArray(new IActivationKey[list.size()]);
	}

	/**
	 * Remove this product's activation keys whose mode is not fully enabled
	 * and ranks below the current mode.
	 */
	public final boolean removeOldKeys() {
		boolean anyRemoved = false;

		LicenseResult bestMode = getMode();

		ActivationRegistry registry = ActivationRegistry.getInstance();
		IActivationKey[] keys = registry.getActivationKeys();
		// Iterates backwards, so removing keys from the registry during the loop does not skip
		// entries of the snapshot.
		for (int i = keys.length; --i >= 0;) {
			IActivationKey k = keys[i];
			if (k.getProduct() == this) {
				LicenseResult mode = getModeFor(k);
				// Fully enabled keys are always kept, even when they rank below the current best
				// mode.
				if (!mode.isFullyEnabled()) {
					if (mode.compareTo(bestMode) < 0) {
						if (registry.remove(k)) {
							anyRemoved = true;
						}
					}
				}
			}
		}

		return anyRemoved;
	}

	/**
	 * Return true if the product is missing its serial.
	 */
	public boolean isSerialMissing() {
		if (getSerialNumber() == null) {
			return true;
		}
		return false;
	}

	private PluginVersionIdentifier pluginVersion;

	/**
	 * Return true if the given product is ok to use in the given IDE. Return false if not.
	 */
	public boolean isCompatibleWithIDE() {
		PluginVersionIdentifier ideVersion = PlatformInfo.getEclipseVersion();
		PluginVersionIdentifier pluginVersion = getPluginVersion();

		// A 3.7 plug-in is accepted in a 3.6 IDE until the compatibility window is over.
		if (!isCompatibilityWindowOver() &&
				ideVersion.getMajorComponent() == 3 &&
				ideVersion.getMinorComponent() == 6 &&
				pluginVersion.getMajorComponent() == 3 &&
				pluginVersion.getMinorComponent() == 7) {
			return true;
		}
		
		// any running product requires the major.minor version to match that of eclipse
		if (ideVersion.getMajorComponent() == pluginVersion.getMajorComponent() &&
			ideVersion.getMinorComponent() == pluginVersion.getMinorComponent()) {
			return true;
		}
	
		return false;
	}

	/**
	 * Return true once March 1, 2011 has passed.
	 */
	protected boolean isCompatibilityWindowOver() {
		// GregorianCalendar months are zero-based, so month index 2 is March.
		return new GregorianCalendar().after(new GregorianCalendar(2011, 2, 1));
	}

	/**
	 * Print a warning about using a version of the product for a different version of Eclipse.
	 */
	public void printIDECompatibilityWarningMessage(PrintWriter writer) {
		PluginVersionIdentifier actual = PlatformInfo.getEclipseVersion();

		writer.print("This version of ");
		writer.print(getName());
		writer.print(" was compiled for ");
		writer.print(getExpectedEclipseText());
		writer.print(" but is running on Eclipse ");
		writer.print(actual.getMajorComponent());
		writer.print(".");
		writer.print(actual.getMinorComponent());
		String buildName = PlatformInfo.getEclipseBuildName();
		if (buildName != null && (buildName.length() > 0)) {
			writer.print(" ");
			writer.print(buildName);
		}
		writer.println(".");
	}
		
	/** @return non-null */
	protected PluginVersionIdentifier getPluginVersion() {
		if (pluginVersion == null) {
			pluginVersion = loadPluginVersion(this.getPluginId());
		}
		return pluginVersion;
	}
	
	/**
	 * @return non-null; IProduct.UNKNOWN_VERSION if the version cannot be read
	 */
	protected static PluginVersionIdentifier loadPluginVersion(String pluginId) {
		URL url = PluginUtilities.getUrl(pluginId, VERSION_FILE);
		if (url == null) {
			// A missing version file falls back to the running Eclipse version, so the
			// compatibility check then passes.
			return PlatformInfo.getEclipseVersion();
		}

		Properties props = new Properties();
		InputStream is;
		try {
			is = url.openStream();
		} catch (IOException e) {
			Logger.log("Failed to open stream " + url, e);
			return UNKNOWN_VERSION;
		}
		try {
			props.load(is);
		} catch (IOException e) {
			Logger.log("Failed to read stream " + url, e);
			return UNKNOWN_VERSION;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				Logger.log("Failed to close stream " + url, e);
			}
		}
		
		String value = (String) props.get(VERSION_PROPERTY_KEY);
		// A missing or empty property and an unparseable value both give UNKNOWN_VERSION, with the
		// cause logged.
		if (value == null || (value.length() == 0)) {
			Logger.log("Failed to find " + VERSION_PROPERTY_KEY + " in " + url);
			return UNKNOWN_VERSION;
		}

		PluginVersionIdentifier version;
		try {
			version = new PluginVersionIdentifier(value);
		} catch (Exception e) {
			Logger.log("Failed to parse " + VERSION_PROPERTY_KEY + "=" + value + " in " + url, e);
			return UNKNOWN_VERSION;
		}
		return version;
	}
	
	/**
	 * Return the expected Eclipse version as text. e.g., "Eclipse 3.6"
	 * Not null.
	 */
	public String getExpectedEclipseText() {
		// Initial capacity only; the buffer grows as needed.
		StringBuffer buff = new StringBuffer(10);
		buff.append("Eclipse ");
		PluginVersionIdentifier version = getPluginVersion();
		buff.append(version.getMajorComponent());
		buff.append(".");
		buff.append(version.getMinorComponent());
		return buff.toString();
	}

	/**
	 * Return the most encompassing product of the first fully enabled relative, or null.
	 * Affected by registered keys.
	 */
	protected IProduct getFullyEnabledProduct(IProduct relatives[]) {
		for (int i = 0; i < relatives.length; i++) {
			if (relatives[i].isFullyEnabled()) {
				// Recursion follows the relatives' own related products; a cycle of mutually
				// related, fully enabled products would recurse without end.
				return relatives[i].getMostEncompassingFullyEnabledPurchasableProduct();
			}
		}
		return null;
	}

	/**
	 * Return the product that has the best mode given the relatives or null.
	 * Affected by registered keys.
	 */
	public static IProduct getBestEnabledProduct(IProduct relatives[]) {
		
		// if we have a full mode, then we have a best mode
		for (int i = 0; i < relatives.length; i++) {
			if (relatives[i].isFullyEnabled()) {
				return relatives[i].getMostEncompassingBestEnabledPurchasableProduct();
			}
		}

		// if we have a partial mode, then we have a best mode
		for (int i = 0; i < relatives.length; i++) {
			if (relatives[i].isAtLeastPartiallyEnabled()) {
				return relatives[i].getMostEncompassingBestEnabledPurchasableProduct();
			}
		}

		// otherwise take the first installed relative
		for (int i = 0; i < relatives.length; i++) {
			if (relatives[i].isInstalled()) {
				return relatives[i].getMostEncompassingBestEnabledPurchasableProduct();
			}
		}

		return null;
	}
	
	public String toString() {
		return getName();
	}
}
