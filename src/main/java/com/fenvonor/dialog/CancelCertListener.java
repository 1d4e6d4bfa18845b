/*
 * Closes the certificate configuration window when Cancel is pressed, leaving the settings
 * untouched; the dialog reference is stored but never read.
 */
package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

class CancelCertListener extends SelectionAdapter {
  final CertConfigDialog dialog;
  private final Shell shell;
  
  CancelCertListener (CertConfigDialog dialog, Shell shell) {
    this.dialog = dialog;
    this.shell = shell;
  }
  
  @Override
  public void widgetSelected (SelectionEvent event) {
    shell.close();
  }

}
