/*
 * Opens the About dialog over the owning window's shell when the system menu's About item, hooked
 * by BaseWindow, is selected.
 */
package com.fenvonor.app;

import com.fenvonor.dialog.AboutDialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AboutAction extends SelectionAdapter {
	final BaseWindow owner;

	AboutAction(BaseWindow instance) {
		this.owner = instance;
	}

	public void widgetSelected(SelectionEvent event) {
		AboutDialog dialog = new AboutDialog(owner.getShell());
		dialog.open();
	}
}
