/*
 * Closes the keychain configuration window on Cancel without saving anything, so the stored alias
 * stays as it was; the dialog reference is stored but unused.
 */
package com.fenvonor.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

class KeychainCancelListener extends SelectionAdapter {
  final KeychainConfigDialog dialog;
  private final Shell shell;
  
  KeychainCancelListener(KeychainConfigDialog dialog, Shell shell) {
    this.dialog = dialog;
    this.shell = shell;
  }
  
  @Override
  public void widgetSelected (SelectionEvent event) {
    shell.close();
  }

}
