/*
 * Closes the certificate detail window when OK is pressed, which ends the event loop in
 * CertDetailDialog.open; the dialog reference is never read.
 */
package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

class CertDetailOkListener extends SelectionAdapter {
  final CertDetailDialog dialog;
  private final Shell shell;
  
  CertDetailOkListener (CertDetailDialog dialog, Shell shell) {
    this.dialog = dialog;
    this.shell = shell;
  }
  
  @Override
  public void widgetSelected (SelectionEvent event) {
    shell.close();
  }

}
