/*
 * Runs when the PKCS#12 password field loses focus. It stores the password and file field texts in
 * AppSettings and saves them, then loads the keystore to read its private-key aliases. The
 * keystore is unloaded and the alias combo refilled, with the stored alias reselected. The save
 * comes before the load, so both values are persisted whether or not the file opens with them.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.AppSettings;
import com.fenvonor.app.ErrorReporter;
import com.fenvonor.keystore.Pkcs12KeyStore;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

class Pkcs12FocusListener extends FocusAdapter{

        final Pkcs12ConfigDialog dialog;

        private final Text passwordText;
        private final Text fileText;
        private final Combo aliasCombo;

        Pkcs12FocusListener(Pkcs12ConfigDialog dialog, Text txtPassword, Text txtFilePath, Combo cmbAlias) {
            this.dialog = dialog;
            passwordText = txtPassword;
            fileText = txtFilePath;
            aliasCombo = cmbAlias;
        }

        @Override
        public void focusLost(FocusEvent e) {
            AppSettings.getInstance().setPkcs12Password(passwordText.getText());
            // The file field text is taken here as well, because the file field has no listener of
            // its own and typed paths would otherwise wait for Save.
            AppSettings.getInstance().setPkcs12File(fileText.getText());
            AppSettings.getInstance().save();
            try {
                // A load error is reported, and the alias read below still follows.
                Pkcs12KeyStore.getInstance().load();
            }
            catch (Exception ex) {
                ErrorReporter.getInstance().report(ex);
            }
            String[] aliases = Pkcs12KeyStore.getInstance().getPrivateKeyAliases();
            Pkcs12KeyStore.getInstance().unload();
            aliasCombo.setItems(aliases);

            // Reselects the stored alias; an empty stored alias or no match leaves the refilled
            // combo without a selection.
            for (int i = 0; i < aliases.length; ++i) {
                if (!AppSettings.getInstance().getAlias().isEmpty()) {
                    if (AppSettings.getInstance().getAlias().equals(aliases[i])) {
                        aliasCombo.select(i);
                        break;
                    }
                }
            }
        }
    }
