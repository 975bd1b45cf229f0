/*
 * Licenses a bundle whose plugin ids are the union of those of SuiteProduct and RcpPackager,
 * gathered once and cached per instance. Serial numbers are collected under the pro id and a
 * secondary id and are accepted if they match either level. Activation keys are searched under
 * those two ids plus the evaluation id. getModeFor gives BaseProduct.createMode the pro level in
 * the levels array and the secondary level as a separate argument.
 */
package com.lanrivia.common.license.bundle;

import com.lanrivia.common.product.suite.SuiteProduct;
import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.license2.BaseProduct;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bundle license whose plugin ids combine those of SuiteProduct and RcpPackager.
 */
public class CombinedBundle extends BaseProduct {
	private static final String proId             = Base32Util.decodeKeepingOthers("9USS3QPNMM2JGGNEPCNA88K6");
	private static final ProductSpec proLevel     = new ProductSpec(proId, 8);
	
	/**
	 * Both secondaryId and evalId begin with proId, so the case-insensitive prefix test in
	 * matchesKey accepts keys for all three ids.
	 */
	private static final String secondaryId       = proId + Base32Util.decodeKeepingOthers("AU9TNQ3PJMYJMGSEUCEAJ8F6");
	private static final ProductSpec secondaryLevel   = new ProductSpec(secondaryId, 8);
	
	private static final ProductSpec[] proLevels  = {proLevel};
	private static final ProductSpec[] proAndSecondaryLevels  = {proLevel, secondaryLevel};

	private static final String[] proIds = {proId, secondaryId};

	private static final String evalId    = proId + Base32Util.decodeKeepingOthers("WUATMQWP");
	private static final String[] allIds   = {proId, secondaryId, evalId};

	private static final String defaultId = proId;

	private static final String productName = Base32Util.decodeKeepingOthers("9USS3QKKMKJJ0GEEKCMAK866H4"); 

	private static final String productDescription = 
		Base32Util.decodeKeepingOthers("9USS3QKKMKJJ0GEEKCMAK866H4\ufffd\ufffd\ufffdYY3ZBXSSPSNN3P3MPJYGEE99MA9833K4C2A05YAWRRTS0Q1NGGEGYFHDJB89B7E553AZWWCXVV7T6RTPWMMJSEBB8BKA78333422B05Y6WEUWSZQQNGGJGDFMDFBM9N75500F0YY9WSSPS2R0PUMPJEGADUCEAJ8F6J4ZZ10BY6W2UPPKPXNGGJGDFMDFBM9N75500Y0VYBXVVSTNNUNMKKHUEBBHBSA55A6J4ZZWZVVAWAU3SQQ1N0KHHXFAANBA944M4P2H0WWXWVV7TVRRPWMJJWGQC99W9C8F634C2J0EXWW8U7SQQ1NGGZG1EWCM966B655A3C1WWWW5V1T2RZP1MJJWGBB8BKA7833J311CZVV8VQTQSWQHMNKHHVFRB");

	private String[] combinedIds = null;      
	
	private static BaseProduct instance;

	public static BaseProduct getInstance() {
		if (instance == null) {
			instance = new CombinedBundle();
		}
		return instance;
	}
	
	private CombinedBundle() {}
	
	public String getProductId() {
		return defaultId;
	}
	
	protected boolean matchesKey(IProductKey key) {
		return key.startsWithIgnoreCase(proId);
	}

	public String[] getPluginIds() {
		// The list is filled on the first call and reused afterwards, so ids the two products
		// return later are never picked up. SuiteProduct's ids come first, and duplicates are
		// kept.
		if (combinedIds == null) {
			List list = new ArrayList();
			list.addAll(Arrays.asList(SuiteProduct.getInstance().getPluginIds()));
			list.addAll(Arrays.asList(RcpPackager.getInstance().getPluginIds()));
			combinedIds = (String[]) list.toArray(new String[list.size()]);
		}
		return combinedIds;
	}

	public String getName() {
		return productName;
	}

	public String getDescription() {
		return productDescription;
	}
	

	public ISerialNumber[] getAllSerialNumbers() {
		return getSerialNumbersFor(proIds);
	}
	
	public boolean isValid(ISerialNumber sNum) {
		// Both specs are accepted here, whereas getModeFor passes only proLevel in the levels
		// array and supplies secondaryLevel on its own.
		return matchesAnySpec(sNum, proAndSecondaryLevels);
	}
	
	public IActivationKey[] getAllActivationKeys() {
		return getActivationKeysFor(allIds);
	}
	
	public IActivationKey newTempActivationKey() {
		return createActivationKey(evalId);
	}


	public LicenseResult getModeFor(IActivationKey actKey) {
		// The build date is read at each call and forwarded with the evaluation id, so modes for
		// evaluation keys are built from the same pro and secondary levels.
		return createMode(actKey, proLevels, secondaryLevel, null, evalId, null, getBuildDate());
	}

	/**
	 * @return Returns the proId.
	 */
	public String getProId() {
		return proId;
	}

	/**
	 * @return Returns the evalId.
	 */
	public String getEvalId() {
		return evalId;
	}

	/**
	 * @return Returns the freeId.
	 */
	public String getFreeId() {
		return null;
	}

	public IProduct[] getRelatedProducts() {
		return IProduct.EMPTY_PRODUCTS;
	}

}
