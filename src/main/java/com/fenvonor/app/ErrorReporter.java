package com.fenvonor.app;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Singleton. Logs to the console in debug mode (the -debug argument) and tells the user of
 * failures: in a message box while an SWT display runs on this thread, else on standard error.
 */
public class ErrorReporter {

	private static ErrorReporter instance;

	private boolean debug = false;

	private ErrorReporter() {
	}

	public static ErrorReporter getInstance() {
		if (instance == null) {
			instance = new ErrorReporter();
		}
		return instance;
	}

	public void enableDebug() {
		debug = true;
	}

	public void log(String message) {
		if (debug)
			System.out.println(message);
	}

	public void log(Exception e) {
		if (debug)
			e.printStackTrace(System.out);
	}

	public void report(String message) {
		Display display = Display.getCurrent();
		if (display == null) {
			System.err.println(message);
		} else {
			MessageDialog.openError(display.getActiveShell(), AppSettings.getInstance().getProductName(), message);
		}
	}

	/**
	 * Tells the exception with its causes, which often say more than the exception itself.
	 */
	public void report(Exception e) {
		log(e);
		String message = e.toString();
		for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause())
			message += "\n" + cause;
		report(message);
	}
}
