/*
 * Runs when the PKCS#11 module field loses focus. It copies the name and module fields into
 * AppSettings, substituting "Default Card" for an empty name, and saves. It then reloads the
 * keystore and refills the alias combo, reselecting the stored alias. Because the save comes
 * before the load, a module that fails to load is still persisted; load or listing errors go to
 * ErrorReporter.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.AppSettings;
import com.fenvonor.app.ErrorReporter;
import com.fenvonor.keystore.Pkcs11KeyStore;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

class Pkcs11FocusListener extends FocusAdapter {

        final Pkcs11ConfigDialog dialog;

        private final Text nameText;
        private final Text moduleText;
        private final Combo aliasCombo;

        Pkcs11FocusListener(Pkcs11ConfigDialog dialog, Text txtName, Text txtModule, Combo cmbAlias) {
            this.dialog = dialog;
            nameText = txtName;
            moduleText = txtModule;
            aliasCombo = cmbAlias;
        }

        @Override
        public void focusLost(FocusEvent e) {
            // The name field has no listener of its own, so its edits reach the settings here or
            // on Save.
            AppSettings.getInstance().setPkcs11Name(nameText.getText());
            // An empty name, e.g. after the user clears the field, becomes "Default Card" in both
            // the settings and the field.
            if (AppSettings.getInstance().getPkcs11Name().isEmpty()) {
                    AppSettings.getInstance().setPkcs11Name("Default Card");
                    nameText.setText("Default Card");
            }
            AppSettings.getInstance().setPkcs11Module(moduleText.getText());
            AppSettings.getInstance().save();
            try {
                Pkcs11KeyStore.getInstance().load();
                String[] aliases = Pkcs11KeyStore.getInstance().getPrivateKeyAliases();
                aliasCombo.setItems(aliases);
                // Linear search for the stored alias; an empty stored alias or no match leaves the
                // refilled combo without a selection.
                for (int i = 0; i < aliases.length; ++i) {
                    if (!AppSettings.getInstance().getAlias().isEmpty()) {
                        if (AppSettings.getInstance().getAlias().equals(aliases[i])) {
                            aliasCombo.select(i);
                            break;
                        }
                    }
                }
            }
            catch (Exception ex) {
                ErrorReporter.getInstance().report(ex);
            }
        }
    }
