/*
 * Closes the PKCS#11 dialog's shell when Cancel is selected and writes no settings itself. By
 * SWT's default, closing disposes the shell, which ends the event loop in Pkcs11ConfigDialog.open.
 */
package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

class CancelListener extends SelectionAdapter {

        final Pkcs11ConfigDialog dialog;

        private final Shell shell;

        CancelListener(Pkcs11ConfigDialog dialog, Shell shell) {
            this.dialog = dialog;
            this.shell = shell;
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            shell.close();
        }
    }
