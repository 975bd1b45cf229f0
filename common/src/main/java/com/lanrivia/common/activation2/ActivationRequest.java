/*
 * Gathers the data an activation request carries (product and version, site details, IDE and
 * system properties, machine codes) and hands each item as a key/value pair to two abstract sinks,
 * addFormField and putField, which a subclass implements. The field keys are constants decoded
 * once when the class is initialized. The collect methods are independent of each other, and each
 * call passes its fields to the sinks again.
 */
package com.lanrivia.common.activation2;

import com.lanrivia.common.core.IMachine;
import com.lanrivia.common.core.IMachineCode;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.core.License;
import com.lanrivia.common.core.PlatformInfo;
import com.lanrivia.common.license.ActivationRegistry;
import com.lanrivia.common.userinfo.UserInfo;
import com.lanrivia.common.codec.Base32Util;

public abstract class ActivationRequest {
    public static final String productIdKey = Base32Util.decodeKeepingOthers("6V6T1RNP3MGJYGKDBC");
    public static final String majorVersionKey = Base32Util.decodeKeepingOthers("CVTT4R3PRMVJSGQD8BFAJ8K6");
    public static final String minorVersionKey = Base32Util.decodeKeepingOthers("CVTT4R3PRMVJSGQDGCKAJ8K6");
    public static final String serviceVersionKey = Base32Util.decodeKeepingOthers("CVTT4R3PRMVJSGWDCCQAS8A62422");
    public static final String buildKey = Base32Util.decodeKeepingOthers("6V6T1RNP3MGJYGCDVCEAF856");
    private static final String ideVersionKey = Base32Util.decodeKeepingOthers("7U0TMQ4PNMVJWGPEXBAAN8M684C290");
    private static final String ideNameKey = Base32Util.decodeKeepingOthers("7U0TMQ4PNMVJWGPERBQAJ856M402F0");
    private static final String ideNlKey = Base32Util.decodeKeepingOthers("7U0TMQ4PNMVJWGPEPBJ9");
    /**
     * Names of the system properties that collectIdeInfo copies, each sent under its own property
     * name as the key.
     */
    private static final String[] systemPropertyKeys = new String[] {
        Base32Util.decodeKeepingOthers("5V7T2PYPGKTJGG"), Base32Util.decodeKeepingOthers("5V7T2PJN0MGJKG"), Base32Util.decodeKeepingOthers("5V7T2P6PMMYJXGJEPCKA"), Base32Util.decodeKeepingOthers("0VPS8RJNYJ2JGGQEBCMAN8"), Base32Util.decodeKeepingOthers("0VPS8RJNYJ2JGGUETCEAJ8F6")
    };
    /**
     * collectMachineInfo always sends the first registry machine code under this key, and sends
     * the last one under the next key only when there are two or more.
     */
    private static final String firstMachineCodeKey = Base32Util.decodeKeepingOthers("ZUCSNPNPKMYJXE");
    private static final String lastMachineCodeKey = Base32Util.decodeKeepingOthers("ZUCSNPNPKMYJYE");
    /**
     * The machine prefixes get a 1-based counter appended, giving one key per machine for its
     * name, remark and code.
     */
    private static final String machineNameKeyPrefix = Base32Util.decodeKeepingOthers("9UTTZRZP2MJJTFADMCAA");
    private static final String machineRemarkKeyPrefix = Base32Util.decodeKeepingOthers("9UTTZRZP2MJJGFEETC8AN8A6F4H2408Y5W");
    private static final String machineCodeKeyPrefix = Base32Util.decodeKeepingOthers("9UTTZRZP2MJJMF0D9A9A78K6");
    public static final String serialNumberKey = Base32Util.decodeKeepingOthers("9VTT4RTPGKSJTFXEMC7988K6");

    /**
     * The product id comes from the first case that applies: the serial number's own product id,
     * sent with the serial text, when a serial is given; otherwise the evaluation id unless free
     * is set; otherwise the free id.
     */
    public void collectProductInfo(IProduct product, ISerialNumber serialNumber, boolean free) {
        if (serialNumber != null) {
            addFormField(serialNumberKey, serialNumber.getText());
            addFormField(productIdKey, serialNumber.getProductId());
        } else if (!free) {
            addFormField(productIdKey, product.getEvalId());
        } else {
            addFormField(productIdKey, product.getFreeId());
        }

        String majorVersion;
        String minorVersion;
        String microVersion;
        String build;
        // NoClassDefFoundError is caught so that when a class needed by getVersion or getBuild
        // can't be loaded, the request still goes out, with version 0.0.0 and build "unknown".
        try {
        	majorVersion = Integer.toString(product.getVersion().getMajorComponent());
        	minorVersion = Integer.toString(product.getVersion().getMinorComponent());
        	microVersion = Integer.toString(product.getVersion().getServiceComponent());
        	build = product.getBuild();
        } catch (NoClassDefFoundError ex) {
        	majorVersion = "0";
        	minorVersion = "0";
        	microVersion = "0";
        	build = "unknown";
        }
        addFormField(majorVersionKey, majorVersion);
        addFormField(minorVersionKey, minorVersion);
        addFormField(serviceVersionKey, microVersion);
        addFormField(buildKey, build);
    }
    

    /**
     * Subclass hook for extra fields; createTransaction and activateInstalledProducts call it
     * right after collectProductInfo.
     */
    protected abstract void collectExtraInfo();
    
    /**
     * Sends every UserInfo key with its stored registry value. For the machine description key
     * with includeSiteCode set, a non-empty site code replaces the stored value, and the system
     * user name is added in parentheses: site code "S1" and user "dev" give "S1 (dev)".
     */
    protected void collectSiteInfo(boolean includeSiteCode) {
        for (int i = 0; i < UserInfo.ALL_KEYS.length; ++i) {
            String key = UserInfo.ALL_KEYS[i];
            String value = ActivationRegistry.getInstance().getValue(key);
            if (includeSiteCode && key.equals(UserInfo.MACHINE_DESCRIPTION_KEY)) {
                String siteCode = License.getSiteCode();
                if (siteCode.length() > 0) value = siteCode;
                value += " (" + System.getProperty(UserInfo.SYSTEM_USER_NAME) + ")";
            }

            addFormField(key, value);
        }
    }

    public void collectIdeInfo() {
    	String name;
    	String version;
    	String nl;
    	// As with the version data, a missing platform class swaps in fixed placeholder values
    	// instead of aborting the request.
    	try {
    		name = PlatformInfo.getIDEName();
    		version = PlatformInfo.getIDEVersionString();
    		nl = PlatformInfo.getIDENL();
    	} catch (NoClassDefFoundError ex) {
    		name = "unknown";
    		version = "0.0.0";
    		nl = "unknown";
    	}
        addFormField(ideNameKey, name);
        addFormField(ideVersionKey, version);
        addFormField(ideNlKey, nl);
        
        for (int i = 0; i < systemPropertyKeys.length; ++i) {
            String key = systemPropertyKeys[i];
            // A property that isn't set yields null, and the sink receives that null as it is.
            String value = System.getProperty(key);
            addFormField(key, value);
        }
    }

    /**
     * Registry machine codes and per-machine codes go through putField, while names and remarks go
     * through addFormField. The registry must hold at least one code because index 0 is read
     * without a check.
     */
    public void collectMachineInfo(IMachine[] machines) {
        IMachineCode[] machineCodes = ActivationRegistry.getInstance().getMachineCodes();
        putField(firstMachineCodeKey, machineCodes[0].getText());
        if (machineCodes.length > 1) {
            putField(lastMachineCodeKey, machineCodes[machineCodes.length - 1].getText());
        }

        if (machines != null) {
            int index = 0;
            for (int i = 0; i < machines.length; ++i) {
                IMachine machine = machines[i];
                // Only machines that have a code are counted, so the numbering has no gaps: codes
                // at array positions 0 and 2 are sent as machines 1 and 2.
                if (machine.getCode() != null) {
                    ++index;
                    addFormField(machineNameKeyPrefix + index, machine.getName());
                    addFormField(machineRemarkKeyPrefix + index, machine.getRemark());
                    putField(machineCodeKeyPrefix + index, machine.getCode().getText());
                }
            }
        }
    }
    
    /**
     * Every field except the machine codes passes through addFormField; the machine codes go
     * through putField.
     */
    protected abstract void addFormField(String key, String value);
    protected abstract void putField(String key, String value);
}
