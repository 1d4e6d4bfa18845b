/*
 * Opens a CertDetailDialog for the alias chosen in the keychain combo, reading the certificate
 * from AppleKeyStore. The key store is reloaded on every press. Any error during the lookup is
 * reported, and the detail window then does not open.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.ErrorReporter;
import com.fenvonor.keystore.AppleKeyStore;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;

class KeychainDisplayCertListener extends SelectionAdapter {
  final KeychainConfigDialog dialog;
  private final Combo combo;
  private final Shell shell;
  
  KeychainDisplayCertListener(KeychainConfigDialog dialog, Shell shell, Combo combo) {
    this.dialog = dialog;
    this.shell = shell;
    this.combo = combo;
  }
  
  @Override
  public void widgetSelected (SelectionEvent event) {
    if (combo.getSelectionIndex() < 0) return;
    // The detail dialog's parent is the configuration shell, so it centres over that window and
    // blocks it while open.
    CertDetailDialog certDetailDialog = new CertDetailDialog(shell);
    try {
      AppleKeyStore.getInstance().load();
      String[] aliases = AppleKeyStore.getInstance().getPrivateKeyAliases();
      // The combo index maps into a freshly loaded AppleKeyStore alias list, so both must keep the
      // same order. With nothing selected nothing opens.
      certDetailDialog.setCertificate(AppleKeyStore.getInstance().getCertificateInfo(aliases[combo.getSelectionIndex()]));
    }
    catch (Exception e) {
      ErrorReporter.getInstance().report(e);
      return;
    }
    certDetailDialog.open();
  }

}
