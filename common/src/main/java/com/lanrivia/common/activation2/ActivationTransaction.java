/*
 * Sends one activation request to a fixed web address and applies the reply to the activation
 * registry. Fields from the ActivationRequest hooks are joined into a single form body in the
 * order they were collected. prepareConnection posts that body, process follows up to five server
 * redirections, and parseResponse then reads tagged sections for a message, an error, a license
 * key, a serial number and raw registry content. Unless a license was installed on the spot,
 * process afterwards stores one of the two product ids that collectProductInfo recorded.
 * activateInstalledProducts runs the same sequence unattended for at most one installed product.
 */
package com.lanrivia.common.activation2;

import com.lanrivia.common.activation3.ActivationKey;
import com.lanrivia.common.activation3.SerialNumber;
import com.lanrivia.common.license2.BaseProduct;
import com.lanrivia.common.license.ActivationRegistry;
import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IMachine;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.core.IWebProgressMonitor;
import com.lanrivia.common.core.IWebTransaction;
import com.lanrivia.common.core.License;
import com.lanrivia.common.core.Machines;
import com.lanrivia.common.core.Products;
import com.lanrivia.eclipse.debug.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

public class ActivationTransaction extends WebTransaction
{
    /**
     * This is only the first target. process replaces it through setUrl whenever the reply carries
     * a continue tag.
     */
    private static final String activationUrl = Base32Util.decodeKeepingOthers("YV8T6R0PAJXGVEZEXCVAK6A6D4G2F0UX5W9UWSKP3NQKUHRFUDP979H7D5F1V0AZAXZVATMQ4PMMXGCFCEUCEAS825K462A07YQV9UVSKPXNSKYHTD9CSBM9");

    private static final String activationKeyField = Base32Util.decodeKeepingOthers("2VPS5R4PHJGJYGJEWC69Q8A6E4B27ZYYGW");
    private static final String autoActivateField = Base32Util.decodeKeepingOthers("BV4TQRJN2MJJUFQEKCXA");
    private static final String machineTraceField = Base32Util.decodeKeepingOthers("ZUCS7Q2PGKGJGG");
    private static final String modeField = Base32Util.decodeKeepingOthers("YVPS0RNPUMJJXGVDCC9AC8K64402F0");

    /**
     * The content inside this tag in a reply is the URL that the next round of process sends to.
     */
    private static final String continueTag = Base32Util.decodeKeepingOthers("RURT6RTP4MEHYGJEPCKA27K6441240BYWWSU7S");
    private static final String trueValue = Base32Util.decodeKeepingOthers("AV6T7RPP");
    private static final String falseValue = Base32Util.decodeKeepingOthers("WVPSYR3PMM");

    private static final String taskName = Base32Util.decodeKeepingOthers("7U6T1RMPMMZJXGJENCCA55R644Z1XXVXSV8USSPQJJFJFHXFHDVB58P795D3A1");
    private static final String messageTag = Base32Util.decodeKeepingOthers("3VTT5R3PGKMJGG");
    private static final String errorTag = Base32Util.decodeKeepingOthers("VV6T4RZP0MUHGGVETC69A866");

    private static final String licenseTag = Base32Util.decodeKeepingOthers("RURT6RTP4MEHYGJEPCKAF766R4");
    private static final String serialNumberTag = Base32Util.decodeKeepingOthers("9VTT4RTPGKSJTFXEMC7988K6");
    private static final String rawContentTag = Base32Util.decodeKeepingOthers("UVXT5RJNHKSJGGDEKBAAV8");

    /**
     * Stays null until the first non-empty field arrives, then holds encoded key=value pairs
     * separated by '&'.
     */
    private StringBuffer form;

    /**
     * Static, so it is shared by every instance; it limits activateInstalledProducts to a single
     * scan per class load.
     */
    private static boolean activationScanned = false;

    private String message;
    /**
     * Set only when the reply held a valid license key; it stops process from calling storeKey.
     */
    private boolean instantActivated = false;
    private boolean autoActivate;

    /**
     * process stores primaryId when the exchange ends with no error message and no error response,
     * and secondaryId otherwise.
     */
    private String primaryId;
    private String secondaryId;

    public ActivationTransaction() {
        // The mode field is added first, so it always leads the form body.
        super(activationUrl);
        addFormField(modeField, trueValue);
    }

    /**
     * With a valid serial both ids are the evaluation id, and in free mode both are the free id.
     * Otherwise success stores the evaluation id and failure the free id. The base method only
     * tests the serial for null, but this choice also needs the serial to be valid.
     */
    public void collectProductInfo(IProduct product, ISerialNumber serialNumber, boolean free) {
        super.collectProductInfo(product, serialNumber, free);
        if (serialNumber != null && serialNumber.isValid()) {
            primaryId = product.getEvalId();
            secondaryId = product.getEvalId();
        } else if (free) {
            primaryId = product.getFreeId();
            secondaryId = product.getFreeId();
        } else {
            primaryId = product.getEvalId();
            secondaryId = product.getFreeId();
        }
    }

    protected void addFormField(String key, String value) {
        // An empty key is rejected, while a null or empty value is dropped silently, so no "key="
        // pair with an empty value is ever written.
        if (key == null || key.length() == 0) throw new IllegalArgumentException("Invalid form data key");
        if (value == null || value.length() == 0) return;

        // Adding a=1 then b=2 gives enc(a)=enc(1)&enc(b)=enc(2), where enc is encodeKeepingOthers;
        // the '&' goes in only before the second and later pairs.
        if (form == null) form = new StringBuffer(100);
        else form.append('&');

        form.append(Base32Util.encodeKeepingOthers(key));
        form.append('=');
        form.append(Base32Util.encodeKeepingOthers(value));
    }

    public void collectMachineInfo(IMachine[] machines) {
        super.collectMachineInfo(machines);

        // The machine trace comes after all the machine fields and is sent only when it is
        // non-empty.
        String machineTrace = Machines.getTrace();
        if (machineTrace != null && machineTrace.length() > 0) {
            addFormField(machineTraceField, machineTrace);
        }
    }

    public void collectActivationKey(IActivationKey key) {
        if (key == null) {
            return;
        } else {
            addFormField(activationKeyField, key.getText());
        }
    }

    public void setAutoActivate(boolean autoActivate) {
        this.autoActivate = autoActivate;
        // The flag is also kept because prepareConnection logs send errors only when autoActivate
        // is false.
        addFormField(autoActivateField, autoActivate ? trueValue : falseValue);
    }

    public boolean process(IWebProgressMonitor progressMonitor) {
        // The task is given 50 units of work, and prepareConnection reports one unit per send.
        progressMonitor.beginTask(taskName, 50);

        try {
            // The server may answer with a follow-up URL; repeat the request there
            for (int i = 0; i < 5; ++i) {
                // After five rounds the last reply is parsed even if it still holds a continue
                // tag.
                if (!super.process(progressMonitor)) return false;
                String response = getResponse();
                final String continueUrl = extractTag(response, continueTag);
                if (continueUrl == null) break;
                setUrl(continueUrl);
            }

            return parseResponse();
        } finally {
            progressMonitor.done();
            if (!isInstantActivation()) {
                String id = (getErrorMessage() == null && getErrorResponse() == null) ? primaryId : secondaryId;
                ActivationKey.storeKey(id);
            }
        }
    }

    /**
     * With no form fields, nothing is written and the connection is left unchanged; true is
     * returned. Otherwise the form is sent as a POST body, and any send failure sets an error
     * message and leads to the false at the end.
     */
    protected boolean prepareConnection(HttpURLConnection httpUrlConnection, IWebProgressMonitor progressMonitor) {
        try {
            if (form == null) return true;

            OutputStream os = null;
            try {
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setDoOutput(true);
                os = httpUrlConnection.getOutputStream();
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(os));
                writer.write(form.toString());
                writer.flush();
                return true;
            } catch (UnknownHostException e) {
                setErrorMessage(HOST_NOT_FOUND_MESSAGE + e.getMessage());
            } catch (ConnectException e) {
                setErrorMessage(CONNECTION_REFUSED_MESSAGE + e.getMessage());
            } catch (IOException e) {
                Logger.log(e);
                setErrorMessage("Failed to send information: " + e.getMessage());
            } finally {
                // The stream is closed on every path, and a failure to close is only logged.
                if (os != null) try { os.close(); } catch (IOException e) { Logger.log(e); }
            }
        } finally {
            // One unit of work is reported whether or not the send succeeded.
            progressMonitor.worked(1);
        }

        if (!autoActivate && getErrorMessage() != null) {
            Logger.log(getErrorMessage());
        }
        return false;
    }

    /**
     * true means only that the reply had a message tag; an error tag still sets the error message,
     * so callers must check getErrorMessage as well.
     */
    boolean parseResponse() {
        String response = getResponse();
        message = extractTag(response, messageTag);
        if (message == null) {
            setErrorMessage(Base32Util.decodeKeepingOthers("0U2T8RJNUMPJFGBBTCAAN8Q644F2XXBYWW8U3S0QXN0KHH5DAAKBD9N7K573A11ZUU3VTT5R3PGKMJGG"));
            return false;
        }
        // CRLF line endings in the reply become the platform's line separator.
        message = Base32Util.replaceAll(message, "\r\n", Base32Util.LINE_SEPARATOR);

        String errorMessage = extractTag(response, errorTag);
        if (errorMessage != null) {
            errorMessage = Base32Util.replaceAll(errorMessage, "\r\n", Base32Util.LINE_SEPARATOR).trim();
            // An error tag that is empty after trimming leaves the error message unset.
            if (errorMessage.length() > 0) setErrorMessage(errorMessage);
        }

        ActivationRegistry registry = ActivationRegistry.getInstance();
        boolean updated = false;

        // A license, a serial or raw content is applied only when it is present and non-empty, and
        // a license or serial also has to be valid. The registry is saved once at the end, and
        // only if one of them changed it.
        String license = extractTag(response, licenseTag);
        if (license != null && license.length() > 0) {
            ActivationKey key = new ActivationKey(license);
            if (key.isValid()) {
                registry.add(key);
                updated = true;
                instantActivated = true;
            }
        }

        String serial = extractTag(response, serialNumberTag);
        if (serial != null && serial.length() > 0) {
            SerialNumber serialNumber = new SerialNumber(serial);
            if (serialNumber.isValid()) {
                registry.add(serialNumber);
                updated = true;
            }
        }

        String content = extractTag(response, rawContentTag);
        if (content != null && content.length() > 0) {
            registry.loadContent(content);
            updated = true;
        }

        if (updated) {
            registry.saveContent();
        }

        return true;
    }

    /**
     * Finds the first opening tag, then the first closing tag after it, and returns the text
     * between them: "<m>hi</m>" with tag "m" gives "hi", while "<m></m>" gives "". If either tag
     * is missing, the result is null.
     */
    private static String extractTag(String response, String tag) {
        final String opening = "<" + tag + ">";
        int start = response.indexOf(opening);
        if (start == -1) return null;
        final String end = "</" + tag + ">";
        int close = response.indexOf(end, start);
        if (close == -1) return null;

        return response.substring(start + opening.length(), close);
    }

    public String getMessage() {
        return message;
    }

    public boolean isInstantActivation() {
        return instantActivated;
    }

    /**
     * Only builds the transaction; the caller has to call process to send it. The activation key
     * comes from the registry.
     */
    public static IWebTransaction createTransaction(IProduct product, ISerialNumber serialNumber, boolean free, IMachine[] machines) {
        ActivationTransaction transaction = new ActivationTransaction();
        transaction.collectProductInfo(product, serialNumber, free);
        transaction.collectExtraInfo();
        transaction.collectMachineInfo(machines);
        transaction.collectIdeInfo();
        transaction.collectActivationKey(ActivationRegistry.getInstance().getActivationKey());
        return transaction;
    }

    /**
     * Products are skipped if they are not installed or have no key, if auto-activation is off and
     * a BaseProduct has its serial, or if the build is already recorded. The method returns after
     * the first product that gets through, whatever the result.
     */
    public static void activateInstalledProducts() {
        if (activationScanned) return;
        activationScanned = true;

        final ActivationRegistry registry = ActivationRegistry.getInstance();

        boolean autoActivate = License.getUserInfo().getAutoActivate();

        IProduct[] products = Products.getAllProducts();
        for (int i = 0; i < products.length; ++i) {
            Thread.yield();

            IProduct product = products[i];
            if (!product.isInstalled()) continue;

            IActivationKey key = product.getActivationKey();
            if (key == null) continue;

            if (!autoActivate && product instanceof BaseProduct && !((BaseProduct) product).isSerialMissing()) continue;

            String buildKey = ((BaseProduct) product).getProductId() + "-BuildDate";
            String buildDate = product.getBuild();
            if (buildDate.equals(registry.getValue(buildKey))) continue;

            ActivationTransaction transaction = new ActivationTransaction();
            // A product counts as free when it is partly enabled but not fully enabled.
            final boolean free = product.isAtLeastPartiallyEnabled() && !product.isFullyEnabled();
            transaction.collectProductInfo(product, product.getSerialNumber(), free);
            transaction.collectExtraInfo();
            transaction.collectMachineInfo(null);
            transaction.collectIdeInfo();
            transaction.collectActivationKey(key);
            transaction.setAutoActivate(true);
            // This monitor ignores all progress and never cancels, because the run has no user
            // interface.
            boolean success = transaction.process(new IWebProgressMonitor() {
				public void beginTask(String message, int totalWork) {
				}

				public void worked(int work) {
				}

				public boolean isCanceled() {
					return false;
				}

				public void done() {
				}
            });
            if (!success) return;

            // The build date is recorded under "<productId>-BuildDate" only on success, so later
            // scans skip the product while its build stays the same.
            registry.putValue(buildKey, buildDate);
            registry.saveContent();
            return;
        }
    }
}
