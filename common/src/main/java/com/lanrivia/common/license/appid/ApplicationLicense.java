/*
 * Licenses one product whose ids, name and description are decoded from constants when the class
 * loads, and exposes it through a lazily created single instance. Serial numbers and activation
 * keys are looked up under those ids through BaseProduct helpers, and getModeFor hands the pro
 * level and evaluation id to createMode. When the inherited mode check yields the shared
 * unlicensed result, computeMode reads the -application command-line argument. For a known
 * application id with a build date, it then grants a purchased or evaluation mode based on a day
 * count.
 */
package com.lanrivia.common.license.appid;

import com.lanrivia.common.license.mode.DateUtil;
import com.lanrivia.common.license.mode.EvaluationMode;
import com.lanrivia.common.license.mode.LicenseResult;
import com.lanrivia.common.license.mode.LicenseResultFactory;
import com.lanrivia.common.license.mode.PurchasedMode;
import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.activation3.ActivationKey;
import com.lanrivia.common.license2.BaseProduct;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.core.Machines;
import com.lanrivia.eclipse.debug.Logger;

import java.util.GregorianCalendar;

import org.eclipse.core.runtime.Platform;

public class ApplicationLicense extends BaseProduct {
	private static final String proId             = Base32Util.decodeKeepingOthers("UU3TQRPPZKYJTGWDCCQAS866H4");
	private static final ProductSpec proLevel     = new ProductSpec(proId, 7);
	private static final ProductSpec[] proLevels  = {proLevel};

	private static final String[] proIds = {proId};

	/**
	 * The evaluation id extends proId, so the case-insensitive prefix test in matchesKey also
	 * accepts evaluation keys.
	 */
	private static final String evalId    = proId + Base32Util.decodeKeepingOthers("WUATMQWP");
	private static final String[] proAndEvalIds   = {proId, evalId};

	private static final String defaultId = proId;

	private static final String productName = Base32Util.decodeKeepingOthers("UU3TQRPPZKYJTGBBUBAAN8Q644F2"); 

	private static final String productDescription = 
		Base32Util.decodeKeepingOthers("UU3TQRPPZKYJTGBBUBAAN8Q644F2\ufffd\ufffd\ufffdWW1X9VQQMQKKYMVJ1GEESCBAR8D611G200BYDWUU5SMMJMFJYHFFCD88R9H7F5A3S08ZYX5V6TNNJN1MZJZGUEGCKAA83324C2Z0YYTT6U8SKPVNQKZH2FRB");

	private static final String baseId    = Base32Util.decodeKeepingOthers("TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3QQQKNTKNHTFUDBBM736G5E3813ZVXRU8TVRZPWMWGCFXEBCEAQ8");
	private static final String[] baseIds = { baseId };

	private static final String appIdPrefix       = Base32Util.decodeKeepingOthers("TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3Q");
	private static final String applicationIdMain = Base32Util.decodeKeepingOthers("TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3QQQKNTKNHTFUDBBM736G5E3813ZVXRU8TVRZPWMWGCFXEBCEAQ8H403J2Z02YBW");
	private static final String applicationIdAlt  = Base32Util.decodeKeepingOthers("TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3QQQKNTKNHTFUDBBM736G5E3813ZVXRU8TVRZPWMWGRGEEUCQAC846J4D080YYBW7UWSNQ2N");
	private static final String applicationIdLegacy = Base32Util.decodeKeepingOthers("TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3QQQKNTKNHTFUDBBM736G5E3813ZVXRU8TVRZPWMWGFGADTCDA57G603F2Z09WVWQT6STQJMWKDGVFCD");

	/**
	 * Only an exact, case-sensitive match against one of these three enables the date-based
	 * fallback in computeMode.
	 */
	private static final String knownApplicationIds[] = {applicationIdMain, applicationIdAlt, applicationIdLegacy};

	private static BaseProduct instance;

	public static BaseProduct getInstance() {
		if (instance == null) {
			instance = new ApplicationLicense();
		}
		return instance;
	}
	
	private ApplicationLicense() {}
	
	public String getProductId() {
		return defaultId;
	}

	/**
	 * Matches a key starting with the pro id.
	 */
	protected boolean matchesKey(IProductKey key) {
		return key.startsWithIgnoreCase(proId);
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
		return getSerialNumbersFor(proIds);
	}
	
	public boolean isValid(ISerialNumber sNum) {
		return matchesAnySpec(sNum, proLevels);
	}
	
	public IActivationKey[] getAllActivationKeys() {
		return getActivationKeysFor(proAndEvalIds);
	}
	
	public IActivationKey newTempActivationKey() {
		return createActivationKey(evalId);
	}


	/**
	 * When no license was found, derives a mode from the running application id
	 * and the days elapsed since the build date.
	 */
	protected LicenseResult computeMode() {
		
		LicenseResult result = super.computeMode();

		// The comparison is by identity, so only the very object from
		// LicenseResultFactory.getUnlicensed triggers the fallback; any other base result is
		// returned unchanged.
		if (result == LicenseResultFactory.getUnlicensed()) {
			int period = getRemainingDays();
			
			// A negative period, including the -1 that getRemainingDays returns for a missing or
			// unknown application id or a missing build date, keeps the unlicensed result.
			if (period >= 0) {

				if (period < 400) {
					// Below 400, serials are checked before the evaluation branch, so a valid
					// serial wins even when the period is also below 60. The first serial that
					// passes isValid is used, with an activation key carrying 120.
					ISerialNumber[] snums = getAllSerialNumbers();
					for (int i = 0; i < snums.length; i++) {
						ISerialNumber sNum = snums[i];
						if (isValid(sNum)) {
							ActivationKey actKey = new ActivationKey(proId, getVersion(), 120, Machines.getOneLocalCode());
							return new PurchasedMode(sNum, actKey, getBuildDate());
						}
					}
				}

				// The evaluation key's count shrinks as the period grows: period 10 gives 60 - 10
				// = 50, period 59 gives 1, and from 60 on no evaluation mode is created.
				if (period < 60) {
					ActivationKey actKey = new ActivationKey(proId, getVersion(), 60 - period, Machines.getOneLocalCode());
					return new EvaluationMode(actKey);
				}

			}
		}
		
		return result;
	}

	/**
	 * @return days since the build date, or -1 if the application id is missing or unknown
	 */
	private int getRemainingDays() {

		String applicationId = getApplicationId();
		
		if (applicationId == null) {
			return -1;
		}

		// Logging happens only for ids starting with appIdPrefix, whether or not the id turns out
		// to be known.
		boolean log = applicationId.startsWith(appIdPrefix);

		if (log) Logger.log("Application Id = " + getApplicationId());

		if (!isKnownApplicationId(applicationId)) {
			return -1;
		}

		if (log) Logger.log("Build " + getBuild());

		GregorianCalendar buildDate = getBuildDate();
		if (buildDate == null) {
			return -1;
		}

		// The sign of this value depends on the argument order of DateUtil.daysBetween;
		// computeMode measures it against its 400 and 60 limits.
		int period = DateUtil.daysBetween(new GregorianCalendar(), buildDate);
		
		if (log) Logger.log("Period " + period);
		
		return period;
	}

	private boolean isKnownApplicationId(String applicationId) {
		for (int i = 0; i < knownApplicationIds.length; i++) {
			if (applicationId.equals(knownApplicationIds[i])) {
				return true;
			}
		}
		return false;
	}

	private String getApplicationId() {
		String[] args = Platform.getCommandLineArgs();
	    
	    if (args == null) {
	    	return null;
	    }
	    
	    // Search for the value associated with "-application" 
	    for (int i = 0; i < args.length; i++) {
	        // The first occurrence wins. A trailing -application with no value pushes i past the
	        // end, which ends the loop and yields null.
	        if (args[i].equals("-application")) {
	            if (++i < args.length) {
	                return args[i];
	            }
	        }
	    }
	    return null;
	}

	public LicenseResult getModeFor(IActivationKey actKey) {
		// CombinedBundle passes its secondaryLevel as the third argument; this product passes null
		// there and only the pro level in the levels array.
		return createMode(actKey, proLevels, null, null, evalId, null, getBuildDate());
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
		// No free id exists for this product, so callers receive null.
		return null;
	}

	public IProduct[] getRelatedProducts() {
		return IProduct.EMPTY_PRODUCTS;
	}
}
