/*
 * Closes the shell it was built with whenever the widget it listens to is selected, such as a
 * dialog button.
 */
package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

class CloseListener
extends SelectionAdapter {

	private final Shell shell;
	final Pkcs12ConfigDialog owner;

	CloseListener(Pkcs12ConfigDialog owner, Shell shell) {
		this.owner = owner;
		this.shell = shell;
	}

	public void widgetSelected(SelectionEvent e) {
		this.shell.close();
	}
}
