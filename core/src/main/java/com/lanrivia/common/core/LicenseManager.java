package com.lanrivia.common.core;

/**
 * The products of this core, in the order their licenses are validated. The core itself defines
 * none; a product plug-in passes its own to LicenseFile.removeFreeKeys.
 */
public class LicenseManager {

	/**
	 * Empty, so code that walks this array visits no product.
	 */
	public static final LicenseProduct[] PRODUCTS_IN_VALIDATE_ORDER = new LicenseProduct[0];

	private LicenseManager() {
	}
}
