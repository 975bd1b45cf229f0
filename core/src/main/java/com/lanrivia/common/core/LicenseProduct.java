package com.lanrivia.common.core;

/**
 * A product as the license file knows it: the ids of its purchased keys, of its evaluation key
 * and of its free key, and the license file that holds them.
 */
public class LicenseProduct {

	private final LicenseFile _licenseFile;
	private final String[] _proProductIds;
	private final String _evalProductId;
	private final String _freeProductId;

	public LicenseProduct(LicenseFile licenseFile, String[] proProductIds, String evalProductId,
			String freeProductId) {
		_licenseFile = licenseFile;
		_proProductIds = proProductIds;
		_evalProductId = evalProductId;
		_freeProductId = freeProductId;
	}

	/**
	 * Case is ignored, and a null id matches no purchased key id.
	 */
	public boolean isProProductId(String productId) {
		for (int i = 0; i < _proProductIds.length; i++)
			if (_proProductIds[i].equalsIgnoreCase(productId))
				return true;
		return false;
	}

	public String getEvalProductId() {
		return _evalProductId;
	}

	/**
	 * Removes this product's free activation keys from its license file.
	 * @return true if any key was removed
	 */
	public boolean removeFreeKeys() {
		// Stays true once any remove call reports success, even if later keys are not removed.
		boolean removed = false;
		LicenseActivationKey[] keys = _licenseFile.getActivationKeys();
		for (int i = 0; i < keys.length; i++)
			if (keys[i].getProductId().equalsIgnoreCase(_freeProductId) && _licenseFile.remove(keys[i]))
				removed = true;
		return removed;
	}
}
