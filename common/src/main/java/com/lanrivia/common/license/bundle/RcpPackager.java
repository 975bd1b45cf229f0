/*
 * Describes a product that holds no serial numbers, activation keys or product keys of its own,
 * and that maps any activation key to the unlicensed result. Before a fixed cutoff its three
 * enablement checks report true; after the cutoff they defer to BaseProduct. Its single plugin id
 * is merged into the combined list of CombinedBundle, and it names that bundle as its related
 * product.
 */
package com.lanrivia.common.license.bundle;

import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.license.mode.LicenseResultFactory;
import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.license2.BaseProduct;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;

import java.util.GregorianCalendar;

public class RcpPackager extends BaseProduct {
	private static final String rcpPackagerKey     = "RCPPackager";

	private static final String productName = Base32Util.decodeKeepingOthers("9USS3QKKZKEHEGME8BCA88K6"); 

	private static final String productDescription = 
		Base32Util.decodeKeepingOthers("9USS3QKKZKEHEGME8BCA88K61132WZWY0W1UWS5QHM1KHHWFAA9BP97714J3519Z6XSS3TSRKK2K4HZFBB9B69P86634ZZ407YAW9UNRXQVNKKXHWFAATBK9444533C16Z7XFVQQ5QNNZKFFCFQEBC77Q7S5M3ZZXZUXAWUURSMMHMXKVHPFHD9B58P795D3A1DZUUAV3TNN9PXM1JWGBBACTAP8N6E4A200BY0U8UPPPQNN0KQHXFQDPBQ9J5");

	private static final String baseId  = Base32Util.decodeKeepingOthers("TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3Q1QHMHKQHBEFDBBP9J5N573");
	private static final String[] baseIds   = { baseId };

	private static BaseProduct instance;

	public static BaseProduct getInstance() {
		if (instance == null) {
			instance = new RcpPackager();
		}
		return instance;
	}
	
	private RcpPackager() {}
	
	public String getProductId() {
		return rcpPackagerKey;
	}
	
	protected boolean matchesKey(IProductKey key) {
		return false;
	}

	public String[] getPluginIds() {
		return baseIds;
	}

	public String getName() {
		return productName;
	}

	public String getDescription() {
		return productDescription;
	}
	
	public boolean isAtLeastPartiallyEnabled() {
		// Because of short-circuiting, the inherited check is not even called before the cutoff.
		return isBeforeCutoffDate() || super.isAtLeastPartiallyEnabled();
	}

	public boolean isFullyEnabled() {
		return isBeforeCutoffDate() || super.isFullyEnabled();
	}

	public boolean isSerialMissing() {
		// This is also true before the cutoff, so a missing serial is reported even while the
		// product counts as fully enabled.
		return isBeforeCutoffDate() || super.isSerialMissing();
	}

	/**
	 * @return whether the current date lies before November 1, 2006
	 */
	private boolean isBeforeCutoffDate() {
		// GregorianCalendar months are zero-based, so 10 is the eleventh month. The time of day
		// defaults to midnight in the default time zone.
		GregorianCalendar cutoffDate = new GregorianCalendar(2006, 10, 1);
		GregorianCalendar now = new GregorianCalendar();

		// This is evaluated anew on every call, so the three checks switch from forced true to the
		// inherited result as soon as the clock passes the cutoff.
		return now.before(cutoffDate);
	}
		
	public ISerialNumber[] getAllSerialNumbers() {
		return ISerialNumber.NONE;
	}
	
	public boolean isValid(ISerialNumber sNum) {
		return false;
	}
	
	public IActivationKey[] getAllActivationKeys() {
		return IActivationKey.NONE;
	}
	
	public IActivationKey newTempActivationKey() {
		return null;
	}


	public LicenseResult getModeFor(IActivationKey actKey) {
		// Any key, including null, yields the shared unlicensed result, so enablement after the
		// cutoff rests on BaseProduct alone.
		return LicenseResultFactory.getUnlicensed();
	}

	/**
	 * @return Returns the proId.
	 */
	public String getProId() {
		return null;
	}

	/**
	 * @return Returns the evalId.
	 */
	public String getEvalId() {
		return null;
	}

	/**
	 * @return Returns the freeId.
	 */
	public String getFreeId() {
		return null;
	}

	public IProduct[] getRelatedProducts() {
		return new IProduct[] {CombinedBundle.getInstance()};
	}

}
