/*
 * Copies the typed PIN into the settings, even when empty, and persists it only if remembering is
 * enabled, then refocuses the parent window and closes the dialog.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.AppSettings;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

class PinOkListener
extends SelectionAdapter {

	private final Text pinText;
	private final Shell shell;
	final PinDialog owner;

	PinOkListener(PinDialog owner, Text text, Shell shell) {
		this.owner = owner;
		this.pinText = text;
		this.shell = shell;
	}

	public void widgetSelected(SelectionEvent e) {
		AppSettings.getInstance().setPin(this.pinText.getText());
		if (AppSettings.getInstance().isRememberPin()) {
			AppSettings.getInstance().save();
		}
		// The parent is activated before closing so focus returns to it.
		this.shell.getParent().getShell().setActive();
		this.shell.close();
	}
}
