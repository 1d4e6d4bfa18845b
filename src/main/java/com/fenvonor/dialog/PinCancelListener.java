package com.fenvonor.dialog;

import com.fenvonor.app.AppSettings;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

/**
 * Clears the PIN, which PinCallbackHandler reads as a cancel, and closes.
 */
class PinCancelListener
extends SelectionAdapter {

	private final Shell shell;
	final PinDialog owner;

	PinCancelListener(PinDialog owner, Shell shell) {
		this.owner = owner;
		this.shell = shell;
	}

	public void widgetSelected(SelectionEvent e) {
		AppSettings.getInstance().setPin("");
		this.shell.close();
	}
}
