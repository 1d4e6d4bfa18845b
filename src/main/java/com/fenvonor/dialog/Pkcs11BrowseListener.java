/*
 * Handles the PKCS#11 module Browse button. The chosen library path goes into the module field and
 * the shared AppSettings, and Pkcs11KeyStore is reloaded. Settings are then saved, and the alias
 * combo is refilled with the token's private-key aliases, reselecting the stored alias when it is
 * among them. An exception from loading, saving or listing goes to ErrorReporter and leaves the
 * combo as it was.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.AppSettings;
import com.fenvonor.app.ErrorReporter;
import com.fenvonor.keystore.Pkcs11KeyStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

class Pkcs11BrowseListener extends SelectionAdapter {

        final Pkcs11ConfigDialog dialog;

        private final Text moduleText;
        private final Text nameText;
        private final Combo aliasCombo;

        Pkcs11BrowseListener(Pkcs11ConfigDialog dialog, Text txtModule, Text txtName, Combo cmbAlias) {
            this.dialog = dialog;
            moduleText = txtModule;
            nameText = txtName;
            aliasCombo = cmbAlias;
        }

        @Override
        public void widgetSelected(SelectionEvent e) {

            FileDialog dlg = new FileDialog(dialog.getParent().getShell(), SWT.OPEN);
            String module = dlg.open();

			/*
             * null when the dialog was cancelled.
			 */
            if (module != null) {

                moduleText.setText(module);
                // This check reads the stored name, not the name field, so text typed into the
                // field but not yet stored does not count here. When the stored name is empty,
                // "Default Card" is put into both the settings and the field.
                if (AppSettings.getInstance().getPkcs11Name().isEmpty()) {
                    AppSettings.getInstance().setPkcs11Name("Default Card");
                    nameText.setText("Default Card");
                }
                // The module is recorded before load is called, and save only runs after load
                // succeeds. If load throws, the new module stays in memory without being saved.
                AppSettings.getInstance().setPkcs11Module(module);
                try {
                    Pkcs11KeyStore.getInstance().load();
                    AppSettings.getInstance().save();
                    String[] aliases = Pkcs11KeyStore.getInstance().getPrivateKeyAliases();
                    aliasCombo.setItems(aliases);

                    // Linear search for the stored alias. With an empty stored alias or no match,
                    // the combo is left without a selection after setItems.
                    for (int i = 0; i < aliases.length; ++i) {
                        if (!AppSettings.getInstance().getAlias().isEmpty()) {
                            if (AppSettings.getInstance().getAlias().equals(aliases[i])) {
                                aliasCombo.select(i);
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    ErrorReporter.getInstance().report(ex);
                }
            }
        }
    }
