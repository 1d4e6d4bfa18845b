/*
 * Shows the certificate for the alias selected in the PKCS#11 dialog's combo in a
 * CertDetailDialog. It reloads Pkcs11KeyStore, maps the combo index back to an alias through a
 * freshly fetched alias list, and hands that alias's certificate info to the detail dialog. The
 * detail dialog opens only when all of these steps succeed.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.ErrorReporter;
import com.fenvonor.keystore.Pkcs11KeyStore;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;

class Pkcs11DisplayListener extends SelectionAdapter {

        final Pkcs11ConfigDialog dialog;

        private final Shell shell;
        private final Combo aliasCombo;

        Pkcs11DisplayListener(Pkcs11ConfigDialog dialog, Shell shell, Combo cmbAlias) {
            this.dialog = dialog;
            this.shell = shell;
            aliasCombo = cmbAlias;
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            // getSelectionIndex is -1 when nothing is selected, and the click is then ignored.
            if (aliasCombo.getSelectionIndex() < 0) return;
            CertDetailDialog cdd = new CertDetailDialog(shell);
            try {
                Pkcs11KeyStore.getInstance().load();
                String[] aliases = Pkcs11KeyStore.getInstance().getPrivateKeyAliases();
                // The combo index is applied to a newly fetched list, which relies on the token
                // returning aliases in the same order as when the combo was filled.
                cdd.setCertificate(Pkcs11KeyStore.getInstance().getCertificateInfo(aliases[aliasCombo.getSelectionIndex()]));
            }
            catch (Exception ex) {
                ErrorReporter.getInstance().report(ex);
                return;
            }
            // The detail dialog opens only when the lookup succeeded.
            cdd.open();
        }
    }
