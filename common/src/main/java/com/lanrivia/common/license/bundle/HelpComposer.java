/*
 * Describes a product that is never licensed by key or serial. It claims no keys, finds no serial
 * numbers or activation keys, reports the unlicensed result for any activation key and makes no
 * temporary key. It exposes a fixed product id, one plugin id, and a decoded name and description,
 * and it lists the combined bundle as its related product.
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

public class HelpComposer extends BaseProduct {
	private static final String helpComposerKey     = "HelpComposer";

	private static final String productName = Base32Util.decodeKeepingOthers("ZUTTYR0PHHHHTGPEQCMAP866H4"); 

	private static final String productDescription = 
		Base32Util.decodeKeepingOthers("ZUTTYR0PHHHHTGPEQCMAP866H4ZZ10UXUWYUZSUQ3NFJZHFFUD8879M755Z2G13Z7X4VQQ1RQPHHKHEGNEGCNAP86611Z1WZCYWWTUPPUPNNTKVHCCBDNBJ9P755C3G1WWTW4VSTNNMPXMUJ0GEESCRAC8G6D4ZZA0ZYTTVTQSXQSNXKYHFFAA8A58N75523YY3YXX2V4TNNMPXMUJYGEENCSA55N6E4ZZKZYYTVRRPRKP2NKKGHCCHCBBG9J72213B18ZCXVV2T6R0M");

	private static final String baseId  = Base32Util.decodeKeepingOthers("TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3QTQNNTKVHFFCDFBR9H7J5E1H13Z");
	private static final String[] baseIds   = { baseId };

	private static HelpComposer instance;

	/**
	 * Returns the concrete HelpComposer type, whereas the getInstance methods of the other
	 * products return BaseProduct.
	 */
	public static HelpComposer getInstance() {
		if (instance == null) {
			instance = new HelpComposer();
		}
		return instance;
	}
	
	private HelpComposer() {}
	
	public String getProductId() {
		return helpComposerKey;
	}
	
	protected boolean matchesKey(IProductKey key) {
		// Returning false means no product key is claimed for this product, whatever its prefix.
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
			// Callers must handle null, since this product has no evaluation id.
			return null;
	}


	public LicenseResult getModeFor(IActivationKey actKey) {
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
		// A new one-element array is built on each call and points at the CombinedBundle
		// singleton.
		return new IProduct[] {CombinedBundle.getInstance()};
	}

}
