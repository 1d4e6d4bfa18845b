/*
 * Lets the user pick the optional certificate store folder in a native directory chooser and puts
 * the path into the dialog's path field. Nothing is saved here; Pkcs11SaveListener stores the
 * field's text when Save is pressed.
 */
package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Text;

class CertStoreBrowseListener extends SelectionAdapter {

        final Pkcs11ConfigDialog dialog;

        private final Text pathText;

        CertStoreBrowseListener(Pkcs11ConfigDialog dialog, Text txtPath) {
            this.dialog = dialog;
            pathText = txtPath;
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            DirectoryDialog folderDialog = new DirectoryDialog(dialog.getParent().getShell());
            String folder = folderDialog.open();

            // open returns null when the chooser is cancelled, which leaves the field unchanged.
            if ( folder != null ) {
                // Drops one trailing separator so the path has a uniform form. For example
                // "C:\certs\" becomes "C:\certs", while a bare root "/" becomes an empty string.
                if ( folder.endsWith("\\") || folder.endsWith("/") ) {
                    folder = folder.substring(0, folder.length() - 1);
                }
                pathText.setText(folder);
            }
        }
    }
