/*
 * Saves the alias picked in the keychain combo to AppSettings, then hands activation back to the
 * owning shell and closes the window.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.AppSettings;
import com.fenvonor.app.ErrorReporter;
import com.fenvonor.keystore.AppleKeyStore;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;

class KeychainSaveCertListener extends SelectionAdapter {
  final KeychainConfigDialog dialog;
  private final Combo combo;
  private final Shell shell;
  
  KeychainSaveCertListener(KeychainConfigDialog dialog, Combo combo, Shell shell) {
    this.dialog = dialog;
    this.combo = combo;
    this.shell = shell;
  }
  
  @Override
  public void widgetSelected (SelectionEvent event) {
    try {
      AppleKeyStore.getInstance().load();
      String[] aliases = AppleKeyStore.getInstance().getPrivateKeyAliases();
      // The combo position must match the order of the reloaded AppleKeyStore list. With nothing
      // selected, index -1 throws; the error is reported, and the settings are still saved with
      // the alias unchanged and the window closed.
      AppSettings.getInstance().setAlias(aliases[combo.getSelectionIndex()]);
    }
    catch (Exception e) {
      ErrorReporter.getInstance().report(e);
    }
    AppSettings.getInstance().save();
    shell.getParent().getShell().setActive();
    shell.close();
  }
  
}
