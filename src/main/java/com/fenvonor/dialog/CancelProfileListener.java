/*
 * Closes the signature profile dialog's shell without writing any field back to the settings.
 */
package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

class CancelProfileListener extends SelectionAdapter {

    final SignatureProfileDialog outer;
    private final Shell shell;
    
    CancelProfileListener(SignatureProfileDialog sigProfileDialog, Shell s) {
	super();
	this.outer = sigProfileDialog;
	this.shell = s;
    }

    @Override
    public void widgetSelected(SelectionEvent se) {
	// Closing disposes the shell, which ends the event loop in SignatureProfileDialog.open.
	shell.close();
    }
}
