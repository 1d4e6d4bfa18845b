/*
 * Opens the signature profile dialog over the owner's shell; BaseWindow hooks it to the system
 * menu's Preferences item, renamed Profile.
 */
package com.fenvonor.app;

import com.fenvonor.dialog.SignatureProfileDialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ProfileAction extends SelectionAdapter {
	final BaseWindow owner;

	ProfileAction(BaseWindow instance) {
		this.owner = instance;
	}

	public void widgetSelected(SelectionEvent event) {
		new SignatureProfileDialog(owner.getShell()).open();
	}
}
