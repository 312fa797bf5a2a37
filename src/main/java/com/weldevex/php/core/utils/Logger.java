package com.weldevex.php.core.utils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Writes to the Eclipse log of this plug-in
 * 
 */
public class Logger {

	private static final String PLUGIN_ID = "com.weldevex.php.core"; //$NON-NLS-1$

	/**
	 * @param severity IStatus severity
	 * @param message
	 */
	public static void log(int severity, String message) {
		// severity must be an IStatus constant such as IStatus.WARNING.
		Platform.getLog(Logger.class).log(new Status(severity, PLUGIN_ID, message));
	}

	/**
	 * Log an exception as an error
	 * @param e
	 */
	public static void logException(Throwable e) {
		// e.getMessage() may be null. The Throwable goes into the status so its stack trace is
		// logged too.
		Platform.getLog(Logger.class).log(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
	}

}
