package com.lanrivia.common.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The log of the license core, written through a LogContext.
 */
public class ProductLog {

	private static final String PLUGIN_ID = "com.lanrivia.common.core"; //$NON-NLS-1$

	/**
	 * A single context for the whole class, created when the class loads.
	 */
	private static final LogContext context = new LogContext(PLUGIN_ID);

	private ProductLog() {
	}

	public static void logInfo(String message) {
		context.log(new Status(IStatus.INFO, PLUGIN_ID, message));
	}

	public static void logError(String message) {
		context.log(new Status(IStatus.ERROR, PLUGIN_ID, message));
	}

	public static void logError(Throwable exception) {
		// getMessage may be null; the exception itself still goes with the status.
		context.log(new Status(IStatus.ERROR, PLUGIN_ID, exception.getMessage(), exception));
	}
}
