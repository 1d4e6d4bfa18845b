/*
 * Commits the PKCS#11 dialog. Name (defaulting to "Default Card" when empty) and module are saved,
 * then the keystore is reloaded so the selected combo index can be turned into an alias. The
 * certificate store path is stored, settings are saved again and the shell is closed. A failure
 * while loading or looking up the alias is reported but does not stop the path save or the close.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.AppSettings;
import com.fenvonor.app.ErrorReporter;
import com.fenvonor.keystore.Pkcs11KeyStore;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

class Pkcs11SaveListener extends SelectionAdapter {

        final Pkcs11ConfigDialog dialog;

        private final Text nameText;
        private final Text moduleText;
        private final Combo aliasCombo;
        private final Text pathText;
        private final Shell shell;

        Pkcs11SaveListener(Pkcs11ConfigDialog dialog, Text txtName, Text txtModule, Combo cmbAlias, Text txtPath, Shell shell) {
            this.dialog = dialog;
            nameText = txtName;
            moduleText = txtModule;
            aliasCombo = cmbAlias;
            pathText = txtPath;
            this.shell = shell;
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            AppSettings.getInstance().setPkcs11Name(nameText.getText());
            // Only the setting is defaulted, not the field, since the shell closes right after.
            if (AppSettings.getInstance().getPkcs11Name().isEmpty()) {
                AppSettings.getInstance().setPkcs11Name("Default Card");
            }
            AppSettings.getInstance().setPkcs11Module(moduleText.getText());
            // The first save persists the name and module before the keystore load; the second
            // save below adds the alias and the store path.
            AppSettings.getInstance().save();
            try {
                Pkcs11KeyStore.getInstance().load();
                String[] aliases = Pkcs11KeyStore.getInstance().getPrivateKeyAliases();
                // The selection index is mapped through a newly fetched alias list, assuming the
                // same order as the list the combo was filled from.
                AppSettings.getInstance().setAlias(aliases[aliasCombo.getSelectionIndex()]);
            }
            catch (Exception ex) {
                ErrorReporter.getInstance().report(ex);
            }
            // The path is stored as typed, and may be empty because this group is optional.
            AppSettings.getInstance().setCertStorePath(pathText.getText());
            AppSettings.getInstance().save();
            //give focus back to the parent window and close this one.
            shell.getParent().getShell().setActive();
            shell.close();
        }
    }
