package com.lanrivia.common.core;

import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.license.ActivationRegistry;
import com.lanrivia.common.license.LicenseLoader;

public class License
{
    public static ILicenseFile getLicenseFile()
    {
        return com.lanrivia.common.license.ActivationRegistry.getInstance();
    }

    public static ILicenseFile getTestLicenseFile()
    {
        return new com.lanrivia.common.license.LicenseFile();
    }

    public static IUserInfo getUserInfo()
    {
        return new com.lanrivia.common.userinfo.UserInfo(ActivationRegistry.getInstance());
    }

    public static String getSiteCode()
    {
        return ActivationRegistry.getInstance().getValue(LicenseLoader.licenseFileName);
    }

    public static IWebTransaction newWebTransaction(IProduct product, ISerialNumber sn, boolean auto, IMachine [] machines)
    {
        return com.lanrivia.common.activation2.ActivationTransaction.createTransaction(product, sn, auto, machines);
    }

    public static IWebTransaction newWebTransaction(String url)
    {
        return new com.lanrivia.common.activation2.WebTransaction(url);
    }

    public static IEmailTransaction newEmailTransaction(IProduct product, ISerialNumber sn, boolean auto, String salesInfo, String email)
    {
        String freeId = product.getFreeId();
        if (auto && freeId != null)
            com.lanrivia.common.activation3.ActivationKey.storeKey(freeId);

        return com.lanrivia.common.activation2.EmailTransactionFactory.createTransaction(product, sn, auto, salesInfo, email);
    }

    public static String encode(String text)
    {
        return Base32Util.encodeKeepingOthers(text);
    }

    public static String decode(String hexText)
    {
        return Base32Util.decodeKeepingOthers(hexText);
    }
}
