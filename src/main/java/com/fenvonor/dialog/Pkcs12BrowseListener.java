/*
 * Handles the PKCS#12 Browse button. The chosen file goes into the file field and into
 * AppSettings, together with the current password field text, and the settings are saved.
 * Pkcs12KeyStore is loaded, its private-key aliases are read, and it is unloaded before the combo
 * is refilled and the stored alias reselected.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.AppSettings;
import com.fenvonor.app.ErrorReporter;
import com.fenvonor.keystore.Pkcs12KeyStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

class Pkcs12BrowseListener extends SelectionAdapter {

        final Pkcs12ConfigDialog dialog;

        private final Text fileText;
        private final Text passwordText;
        private final Combo aliasCombo;

        Pkcs12BrowseListener(Pkcs12ConfigDialog dialog, Text txtFilePath, Text txtPassword, Combo cmbAlias) {
            this.dialog = dialog;
            fileText = txtFilePath;
            passwordText = txtPassword;
            aliasCombo = cmbAlias;
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            FileDialog dlg = new FileDialog(dialog.getParent().getShell(), SWT.OPEN);
            String file = dlg.open();
            //null when the dialog was cancelled.
            if (file != null) {
                fileText.setText(file);
                AppSettings.getInstance().setPkcs12File(file);
                // The password is read from the field at this moment, so one typed before browsing
                // is used for the load and saved along with the file.
                AppSettings.getInstance().setPkcs12Password(passwordText.getText());
                AppSettings.getInstance().save();
                try {
                    // A load failure is reported, and the alias lookup below still runs
                    // afterwards.
                    Pkcs12KeyStore.getInstance().load();
                }
                catch (Exception ex) {
                    ErrorReporter.getInstance().report(ex);
                }
                String[] aliases = Pkcs12KeyStore.getInstance().getPrivateKeyAliases();
                // Unloaded straight after the aliases are read; the Display and focus listeners
                // load it again when they need it.
                Pkcs12KeyStore.getInstance().unload();
                aliasCombo.setItems(aliases);

                // Reselects the stored alias; an empty stored alias or no match leaves nothing
                // selected.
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
    }
