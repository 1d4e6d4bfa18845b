/*
 * Supplies a PIN to every PasswordCallback it receives, obtaining it only until it succeeds once
 * and then serving the cached static copy to all later calls. In console mode the PIN comes from
 * stored settings or from a prompt on standard error read from standard input. Otherwise a modal
 * PinDialog over parentShell fills the settings PIN, and an empty result is taken as a cancel. Any
 * failure leaves handle unchecked through rethrow.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.AppSettings;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.eclipse.swt.widgets.Shell;

import sun.security.util.Password;

public class PinCallbackHandler
implements CallbackHandler {

	private static boolean pinCached = false;
	private static char[] pinChars = {
		'0', '0', '0', '0'
	};
	/**
	 * Used as the PinDialog's parent, so it needs setting before handle runs outside console mode.
	 */
	public static Shell parentShell = null;

	public void handle(Callback[] callbacks) {
		try {

			for (int i = 0; i < callbacks.length; ++i) {
				if (!(callbacks[i] instanceof PasswordCallback))
					throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback");

				PasswordCallback pc = (PasswordCallback) callbacks[i];
				if (!pinCached) {
					if (AppSettings.getInstance().isConsoleMode()) {
						// Prompts when remembering is off or nothing is stored; otherwise the
						// stored PIN is reused without asking.
						if ((!AppSettings.getInstance().isRememberPin())
								|| (AppSettings.getInstance().getPin().isEmpty())) {
							PasswordCallback tempPrompt = new PasswordCallback(AppSettings.getInstance().getPkcs11Name()
									+ " [" + AppSettings.getInstance().getSlotListIndex()
									+ "] PIN: ", false);
							System.err.print(tempPrompt.getPrompt());
							System.err.flush();
							pinChars = Password.readPassword(System.in);
						} else {
							pinChars = AppSettings.getInstance().getPin().toCharArray();
						}
					} else {
						new PinDialog(parentShell).show();
						if (AppSettings.getInstance().getPin().isEmpty()) {
							throw new UnsupportedCallbackException(callbacks[i], "User canceled...");
						}
						pinChars = AppSettings.getInstance().getPin().toCharArray();
					}
					pinCached = true;
				}

				pc.setPassword(pinChars);
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Rethrows any throwable, checked or not, without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
