package com.lanrivia.common.activation2;

import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.core.IEmailTransaction;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.ISerialNumber;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds the activation request as an email, for when it cannot be sent to the server.
 */
public class EmailTransactionFactory
{
    private EmailTransactionFactory()
    {
    }

    /**
     * The request that ActivationTransaction.createTransaction sends, as an email to the product's
     * support address. The two texts, such as an error message and the server's error response,
     * end the body when not null.
     */
    public static IEmailTransaction createTransaction(IProduct product, ISerialNumber serialNumber, boolean free, String firstText, String secondText)
    {
        // Fields are collected in the same order as for the web request. The two texts are
        // appended after all fields, so they end the body, and a null text adds nothing.
        EmailTransaction transaction = new EmailTransaction(product, serialNumber);
        transaction.collectProductInfo(product, serialNumber, free);
        transaction.collectExtraInfo();
        transaction.collectMachineInfo(null);
        transaction.collectIdeInfo();
        transaction.appendText(firstText);
        transaction.appendText(secondText);
        return transaction;
    }

    /**
     * One key=value line a field, empty fields included so that the user can fill them in.
     */
    private static class EmailTransaction extends ActivationRequest implements IEmailTransaction
    {
        private final String address;
        private final String subject;
        private final StringBuffer body = new StringBuffer();

        EmailTransaction(IProduct product, ISerialNumber serialNumber)
        {
            address = product.getSupportEmailAddress();
            // The serial number text is added to the subject only when a serial number is given.
            subject = "Activation request for " + product.getName() + (serialNumber == null ? "" : " " + serialNumber.getText());
        }

        protected void collectExtraInfo()
        {
            collectSiteInfo(false);
        }

        protected void addFormField(String key, String value)
        {
            // A null value becomes an empty value, so every key still gets its own line for the
            // user to fill in.
            body.append(key).append('=').append(value == null ? "" : value).append(Base32Util.LINE_SEPARATOR);
        }

        protected void putField(String key, String value)
        {
            // In the email, machine codes are encoded by Base32Util and all other fields are
            // written as plain text.
            addFormField(key, Base32Util.encodeKeepingOthers(value));
        }

        void appendText(String text)
        {
            if (text != null)
                body.append(Base32Util.LINE_SEPARATOR).append(text).append(Base32Util.LINE_SEPARATOR);
        }

        public String getAddress()
        {
            return address;
        }

        public String getSubject()
        {
            return subject;
        }

        public String getBody()
        {
            return body.toString();
        }

        public String asClipboardText()
        {
            return "To: " + address + Base32Util.LINE_SEPARATOR + "Subject: " + subject + Base32Util.LINE_SEPARATOR + Base32Util.LINE_SEPARATOR + getBody();
        }

        public String asUrlSpec()
        {
            return "mailto:" + address + "?subject=" + urlEncode(subject) + "&body=" + urlEncode(getBody());
        }

        private static String urlEncode(String text)
        {
            // URLEncoder writes spaces as '+', but mailto needs %20. A literal '+' is already
            // encoded as %2B, so only spaces change. For example, "a b+c" becomes "a%20b%2Bc".
            return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
        }
    }
}
