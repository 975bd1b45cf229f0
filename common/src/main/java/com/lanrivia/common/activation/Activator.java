package com.lanrivia.common.activation;

import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.license.ActivationRegistry;
import com.lanrivia.common.activation2.EmailTransactionFactory;
import com.lanrivia.common.userinfo.UserInfo;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IEmailTransaction;
import com.lanrivia.common.core.ILicenseFile;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.core.IWebProgressMonitor;
import com.lanrivia.common.core.IWebTransaction;
import com.lanrivia.common.core.License;
import com.lanrivia.common.core.Products;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class Activator
{
	/**
	 * Entry point that never throws. Any Throwable becomes exit code 1. The full stack trace is
	 * printed only when a system property is set to "true"; otherwise just the exception text is
	 * shown.
	 */
	public int run(Class activateClass, String[] args) 
	{
		try {
			return dispatch(activateClass, args);
		} catch (Throwable ex) {
			if ("true".equalsIgnoreCase(System.getProperty(Base32Util.decodeKeepingOthers("UVTTNQ5PPMFGEGWEGCUA47N644Z0B09Y"))))
				ex.printStackTrace();
			else
				System.out.println(ex.toString());
			return 1;
		}
	}
	
	private int dispatch(Class activateClass, String[] args) 
	{
		// parseArgs returns MODE_NONE after it has already printed a validation error. It returns
		// MODE_FILE both for an unknown option and when no key was given, so the help resource is
		// shown in either case.
		int mode = parseArgs(args);
		switch (mode) {
		case MODE_NONE:
			return 1;
		case MODE_FILE:
			printResource(activateClass);
			return 1;
		case MODE_SAVE:
			saveLicense();
			System.out.println(Base32Util.decodeKeepingOthers("3UXTPRPPWMZJGGBBGCKA98G6H4A2WZDY0W4U1SMM4NXKGHBEVDBB89J5"));
			return 0;
		case MODE_EMAIL:
			sendActivationEmail(null, null);
			return 0;
		case MODE_WEB:
			activateOnline();
			return 0;
		default:
			System.out.println(Base32Util.decodeKeepingOthers("CU2TXRYPXM3JSGBBPCNA88K603H2408Y5WHSPP") + mode);
			return 1;
		}
	}

	private void activateOnline()
	{
		// The online path needs a serial number. parseArgs only chooses MODE_WEB after it has set
		// serialNumber and product.
		IWebTransaction transaction = License.newWebTransaction(product, serialNumber, false, null);
		transaction.process(new IWebProgressMonitor() {
			public void beginTask(String msg, int total) {
				System.out.print(msg);
			}

			public boolean isCanceled() {
				return false;
			}

			public void worked(int units) {
				System.out.print('.');
			}

			public void done() {
			}
		});
		System.out.println();
		String errorMessage = transaction.getErrorMessage();
		// If online activation fails, the same request is offered as an email. The server's error
		// text and raw error response travel with it so the failure can be diagnosed.
		if (errorMessage != null) {
			System.out.println(Base32Util.decodeKeepingOthers("STRT6RTP4MEHYGJEPCKA55B5D402A06Y7W1USS5QNN9H"));
			System.out.println(Base32Util.decodeKeepingOthers("SSQQ7QSPMMYJGGBBXC69P83303B2XXYY9W7U2S3QJJFJZHXFDDKBM9P795C331WWCX5VQQVRYP2MJJWGADACSA55R684H230VV6WAU5SMM2NKKXHZFDDRBM7"));
			System.out.println();
			System.out.println(Base32Util.decodeKeepingOthers("WU6T4RZP0MFFRGEETCRA478644S0"));
			System.out.println("  " + errorMessage);
			System.out.println();
			sendActivationEmail(errorMessage, transaction.getErrorResponse());
			return;
		}
		if (transaction.isInstantActivation()) {
			System.out.println(Base32Util.decodeKeepingOthers("STRT6RTP4MEHYGJEPCKA5555E4A2B05YWW9USS"));
			System.out.println(Base32Util.decodeKeepingOthers("SSQQ7QSPMMFFWGEEECEAP8N6H4Y1F02Y6W3UPPKPXNJKEEBEBDTBD9R714J3519Z6XSS4T4RZPJMJJXGVE99EAP83324C2809Y3WUU7SQQZK"));
		} else {
			System.out.println(Base32Util.decodeKeepingOthers("STRT6RTP4MEHYGJEPCKA55B5D402A06Y7W1USS5QNN"));
			System.out.println(Base32Util.decodeKeepingOthers("SSQQ2QYPJMJJDD1EPCTA55K64402002YDWUUPP5QRNKKEEFFND7AD9E72243E19Z5XSS3T7R2PHHZJGGUEWCAAN8F4"));
			System.out.println(Base32Util.decodeKeepingOthers("SSQQPRZPYM5JDDWEFCAA552524H240FYSV9UWS0QXNGGQHFF0D88K9Q7M500B10ZUUAVWTRRKKMMTJCFJEKC"));
			System.out.println(Base32Util.decodeKeepingOthers("SSQQMQYPKMFFWGEESCTAH833K45240CYTTQT3S1QVNQKFHBEVDFBK9G722N351EZ0XSS8TURJN2MFFCFCEUCEAS825K462A07YTT0USSAQ"));
		}
		System.out.println();
		System.out.println(Base32Util.decodeKeepingOthers("9UTT5R0PXMUJXGEE99BAN8G6C4ZZF01YWWRR6SQQ1N3KHHVF3B"));
		System.out.println();
		System.out.println(transaction.getMessage());
	}

	private void sendActivationEmail(String errorMessage, String errorResponse) 
	{
		// In email mode no serial number may have been given, so product is still null. It falls
		// back to the UNKNOWN product so the transaction can still be built.
		if (product == null)
			product = Products.UNKNOWN;
		IEmailTransaction transaction = EmailTransactionFactory.createTransaction(product, serialNumber, false, errorMessage, errorResponse);
		System.out.println("To activate, fill in the following fields and send to");
		System.out.println();
		System.out.println("   " + transaction.getAddress());
		System.out.println();
		String line = Base32Util.decodeKeepingOthers("5T3R1PZMXJVGTERCPAM8J6G4E2C0AY8W6U4S2Q0NYKWHUFSDQBN9K7H522R1TZWW7V5T3R1PZMXJVGTERCPAM8J6G4E2C0AY8W6U4S2Q0NYKWHUFSDQBN9K7");
		System.out.println(line);
		System.out.println(transaction.getBody());
		System.out.println(line);
	}

	/**
	 * Rewrites the license file only when at least one key was newly added. Superseded keys of the
	 * activation key's product are dropped, but only after the new key has been accepted.
	 */
	private void saveLicense() 
	{
		ILicenseFile licenseFile = License.getLicenseFile();
		int newCount = 0;
		if (serialNumber != null && licenseFile.add(serialNumber))
			newCount++;
		if (activationKey != null && licenseFile.add(activationKey)) {
			activationKey.getProduct().removeOldKeys();
			newCount++;
		}
		if (newCount != 0)
			licenseFile.saveContent();
	}

	/**
	 * Sets serialNumber, activationKey and product as side effects, and returns one of the MODE_
	 * constants.
	 */
	private int parseArgs(String[] args) 
	{
		boolean emailMode = false;
		String email = null;
		for (int i = 0; i < args.length; i++) 
		{
			String arg = args[i];
			if (arg.equals(EMAIL_MODE_FLAG)) {
				emailMode = true; continue;
			}
			if (arg.startsWith(EMAIL_OPTION_PREFIX)) {
				// The address follows the prefix.
				email = arg.substring(EMAIL_OPTION_PREFIX.length());
				if (!isValidEmail(email)) {
					System.out.println(Base32Util.decodeKeepingOthers("0U2T8RJNUMPJFGBBCCJA47A6B4ZZWZXYVW7USS4Q2NGG") + email);
					return MODE_NONE;
				}
				continue;
			}
			if (arg.startsWith("-")) {
				System.out.println(Base32Util.decodeKeepingOthers("CU2TXRYPXM3JSGBBPCNAQ8A6E4B2QYVV") + arg);
				System.out.println();
				return MODE_FILE;
			}
			IProductKey productKey = Products.newProductKey(arg);
			if ((productKey instanceof ISerialNumber)) {
				// Assigned before the validity check. An invalid serial number stays stored, but
				// the method still exits with an error below.
				this.serialNumber = ((ISerialNumber) productKey);
				if (this.serialNumber.isValid())
					continue;
			}
			// A key that is neither a valid serial number nor a valid activation key falls through
			// to the error message.
			if ((productKey instanceof IActivationKey)) {
				this.activationKey = ((IActivationKey) productKey);
				if (this.activationKey.isValid())
					continue;
			}
			System.out.println(Base32Util.decodeKeepingOthers("0U2T8RJNUMPJFGBBUBAAN8A60392XX8XCW2UPRQQ1NGGUHVFAA8979P795M3X0EZ1X5V2TNNWNMM5J6EBB") + arg);
			return MODE_NONE;
		}

		ActivationRegistry registry = ActivationRegistry.open();
		UserInfo info = new UserInfo(registry);
		// An email given on the command line is persisted to the registry. Without one, a stored
		// non-blank email is required unless email mode was requested.
		if (email != null) {
			info.setEmail(email);
			registry.saveContent();
		} else {
			String infoEmail = info.getEmail();
			if ((!emailMode) && ((infoEmail == null) || (infoEmail.trim().length() == 0))) {
				System.out.println(Base32Util.decodeKeepingOthers("4U9T5R4PHHZJUGEEACEA98T611Y190VVWW2UNRUQVNGGDGEFCDRB99N7K500H1DZ1X4VVTNN4PQMJJDDRCCCJA47A6B4V0SY7YSV2USSKNKNWKSHTF9CMBW9J535D391TXUU5V4T6RTPXMUJ"));
				return MODE_NONE;
			}
		}
		// An activation key is saved alone or together with its own serial number. A serial number
		// for a different product is rejected.
		if (this.activationKey != null) {
			if ((this.serialNumber == null) || 
					(this.serialNumber.getProduct() == this.activationKey.getProduct()))
				return MODE_SAVE;
			System.out.println(Base32Util.decodeKeepingOthers("AUTT4RTPGKSJDDRDVCJA5766H4ZZWZ7YVWRRPQNQ3NQK1HBEVDFBK9G722A211KZUURU6TRRKKNMVJWGBBBCEA987644F2007YBWRR3S3QYNJK0HDFVDSB"));
			return MODE_NONE;
		}
		if (this.serialNumber != null) {
			this.product = this.serialNumber.getProduct();
			return emailMode ? MODE_EMAIL : MODE_WEB;
		}
		return emailMode ? MODE_EMAIL : MODE_FILE;
	}
	private static final String EMAIL_MODE_FLAG;
	private static final String EMAIL_OPTION_PREFIX;
	private static final int MODE_NONE = 0;
	private static final int MODE_FILE = 1;
	private static final int MODE_SAVE = 2;
	private static final int MODE_EMAIL = 3;
	private static final int MODE_WEB = 4;
	private IProduct product;
	private ISerialNumber serialNumber;
	private IActivationKey activationKey;

	private boolean isValidEmail(String email)
	{
		int atIndex = email.indexOf('@');
		int dotIndex = email.lastIndexOf('.');
		if (atIndex <= 0 || atIndex + 1 >= dotIndex || dotIndex + 1 >= email.length())
			return false;
		return true;
	}

	private void printResource(Class activateClass)
	{
		String resourceName = Base32Util.decodeKeepingOthers("STRT6RTP4MEHYGEEPATAP8256422BYDYFW9U");
		InputStream input = activateClass.getResourceAsStream(resourceName);
		if (input == null) {
			System.out.println(Base32Util.decodeKeepingOthers("XUPSVRWPMMHJDDWEPC7798A6D412XXZY0W1USSMM") + resourceName);
			return;
		}
		try {
			// Only the underlying stream is closed in the finally block. The readers wrapping it
			// hold no other resource.
			LineNumberReader reader = new LineNumberReader(new BufferedReader(new InputStreamReader(input)));
			String line;
			while ((line = reader.readLine()) != null)
				System.out.println(line);
		} catch (IOException ex) {
			System.out.println(ex.getMessage());
		} finally {
			try	{
				input.close();
			} catch (IOException ex) {
				System.out.println(ex.getMessage());
			}
		}
	}
	static {
		EMAIL_MODE_FLAG = Base32Util.decodeKeepingOthers("5TTTZRJNRMSJ");
		EMAIL_OPTION_PREFIX = Base32Util.decodeKeepingOthers("5TTTZRJNRMSJ9E");
	}
}
