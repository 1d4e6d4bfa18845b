package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

/**
 * Closes without touching the PIN, so callers see whatever PIN was stored before.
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
		this.shell.close();
	}
}
