/*
 * Saves the alias chosen in the CertConfigDialog combo to AppSettings, then reactivates the owning
 * shell and closes the dialog.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.AppSettings;
import com.fenvonor.app.ErrorReporter;
import com.fenvonor.keystore.WindowsKeyStore;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;

class SaveCertListener extends SelectionAdapter {
  final CertConfigDialog dialog;
  private final Combo combo;
  private final Shell shell;

  SaveCertListener (CertConfigDialog dialog, Combo combo, Shell shell) {
    this.dialog = dialog;
    this.combo = combo;
    this.shell = shell;
  }
  
  @Override
  public void widgetSelected (SelectionEvent event) {
    try {
      WindowsKeyStore.getInstance().load();
      String[] aliases = WindowsKeyStore.getInstance().getPrivateKeyAliases();
      // The combo position indexes a freshly loaded list, so its order must match the one used to
      // fill the combo. With nothing selected, index -1 throws; the error is reported, and the old
      // alias is saved unchanged.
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
