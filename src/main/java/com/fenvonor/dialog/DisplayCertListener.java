package com.fenvonor.dialog;

import com.fenvonor.app.ErrorReporter;
import com.fenvonor.keystore.WindowsKeyStore;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the detail dialog for the alias selected in the combo.
 */
class DisplayCertListener extends SelectionAdapter {
  final CertConfigDialog dialog;
  private final Combo combo;
  private final Shell shell;
  
  DisplayCertListener(CertConfigDialog dialog, Shell shell, Combo combo) {
    this.dialog = dialog;
    this.shell = shell;
    this.combo = combo;
  }
  
  @Override
  public void widgetSelected (SelectionEvent event) {
    if (combo.getSelectionIndex() < 0) return;
    CertDetailDialog certDetailDialog = new CertDetailDialog(shell);
    try {
      WindowsKeyStore.getInstance().load();
      String[] aliases = WindowsKeyStore.getInstance().getPrivateKeyAliases();
      // Maps the combo index into a freshly loaded alias list, which relies on the same order as
      // when the combo was filled. With nothing selected nothing opens.
      certDetailDialog.setCertificate(WindowsKeyStore.getInstance().getCertificateInfo(aliases[combo.getSelectionIndex()]));
    }
    catch (Exception e) {
      ErrorReporter.getInstance().report(e);
      return;
    }
    certDetailDialog.open();
  }

}
