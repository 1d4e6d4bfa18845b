/*
 * Opens a CertDetailDialog for the alias selected in the PKCS#12 dialog's combo. It loads
 * Pkcs12KeyStore and maps the combo index back to an alias through a freshly read alias list. That
 * alias's certificate info is handed to the detail dialog, and the keystore is unloaded before the
 * detail dialog opens.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.ErrorReporter;
import com.fenvonor.keystore.Pkcs12KeyStore;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;

class Pkcs12DisplayListener extends SelectionAdapter {

        final Pkcs12ConfigDialog dialog;

        private final Shell shell;
        private final Combo aliasCombo;

        Pkcs12DisplayListener(Pkcs12ConfigDialog dialog, Shell shell, Combo cmbAlias) {
            this.dialog = dialog;
            this.shell = shell;
            aliasCombo = cmbAlias;
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            // No selection gives an index of -1, and the click is then ignored.
            if (aliasCombo.getSelectionIndex() < 0) return;
            CertDetailDialog cdd = new CertDetailDialog(shell);
            try {
                // A load error is reported, and the alias lookup below still runs afterwards.
                Pkcs12KeyStore.getInstance().load();
            }
            catch (Exception ex) {
                ErrorReporter.getInstance().report(ex);
            }
            String[] aliases = Pkcs12KeyStore.getInstance().getPrivateKeyAliases();
            // The combo index is applied to a newly read list, relying on the file yielding
            // aliases in the same order as when the combo was filled.
            cdd.setCertificate(Pkcs12KeyStore.getInstance().getCertificateInfo(aliases[aliasCombo.getSelectionIndex()]));
            // Unloaded before the detail dialog opens, after its certificate info has already been
            // handed over.
            Pkcs12KeyStore.getInstance().unload();
            cdd.open();
        }
    }
