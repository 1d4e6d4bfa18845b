/*
 * Builds and runs the modal window in which the user picks which WindowsKeyStore private-key alias
 * the application uses. createContents loads the settings and the key store, fills a read-only
 * combo with the aliases and preselects the stored one. The Display, Save and Cancel buttons each
 * get a listener that shares this combo and shell. open blocks in a local event loop until one of
 * those listeners, or the window frame, closes the shell.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.AppSettings;
import com.fenvonor.app.ErrorReporter;
import com.fenvonor.keystore.WindowsKeyStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CertConfigDialog extends Dialog {
  
  public CertConfigDialog (Shell parent) {
    this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
  }

  public CertConfigDialog (Shell parent, int style) {
    super (parent, style);
    setText(AppSettings.getInstance().getProductName() + " - Certificate Configuration");
  }
  
  public void open() {
    Shell parent = getParent();
    final Shell shell = new Shell(parent, getStyle());
    shell.setText(getText());
    createContents(shell);
    shell.pack();
    
    Rectangle parentLocation = parent.getBounds();
    Rectangle dialogLocation = shell.getBounds();
    int x = ((parentLocation.width - dialogLocation.width) / 2) + parentLocation.x;
    int y = ((parentLocation.height - dialogLocation.height) / 2) + parentLocation.y;
    shell.setLocation(new Point(x, y));

    shell.open();
    Display display = parent.getDisplay();
    while (!shell.isDisposed())
      if (!display.readAndDispatch())
        display.sleep();
  }

  private void createContents (final Shell shell) {
    // Loads the stored settings so that getAlias below returns the saved choice when the combo is
    // preselected.
    AppSettings.getInstance().load();
    RowLayout shellLayout = new RowLayout(SWT.VERTICAL);
    shellLayout.fill = true;
    shell.setLayout(shellLayout);
    
    Group mainGroup = new Group(shell, SWT.NONE);
    mainGroup.setText("Certificate");
    GridLayout mainGrid = new GridLayout();
    // Three columns put the caption, the alias combo and the Display button on one row.
    mainGrid.numColumns = 3;
    mainGroup.setLayout(mainGrid);

    Label alias = new Label(mainGroup, SWT.NONE);
    alias.setText("Alias:");
    GC gc = new GC(alias);
    FontMetrics fm = gc.getFontMetrics();
    int aveCharWidth = fm.getAverageCharWidth();
    // Widths scale with the label font: at an average character width of 7 pixels the buttons get
    // 84 and the combo a width hint of 329.
    int labelWidth = 12 * aveCharWidth;
    gc.dispose();
    
    final Combo aliasList = new Combo(mainGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
    GridData aliasListLayout = new GridData();
    aliasListLayout.grabExcessHorizontalSpace = true;
    aliasListLayout.horizontalAlignment = GridData.FILL;
    aliasListLayout.widthHint = 47 * aveCharWidth;
    aliasList.setLayoutData(aliasListLayout);
    
    try {
      // The alias order loaded here is the order that DisplayCertListener and SaveCertListener
      // later index into by combo position.
      WindowsKeyStore.getInstance().load();
      String[] mdAliases = WindowsKeyStore.getInstance().getPrivateKeyAliases();
      aliasList.setItems(mdAliases);
      
      // preselect the alias stored in the settings
      for (int i = 0; i < mdAliases.length; i++)
        if (!AppSettings.getInstance().getAlias().isEmpty() && AppSettings.getInstance().getAlias().equals(mdAliases[i])) {
          aliasList.select(i);
          break;
        }
    }
    catch (Exception e) {
      // The error is reported and the window still opens, possibly with an empty combo.
      ErrorReporter.getInstance().report(e);
    }
    
    Button display = new Button(mainGroup, SWT.PUSH);
    display.setText("Display");
    GridData displayLayout = new GridData();
    displayLayout.widthHint = labelWidth;
    display.setLayoutData(displayLayout);
    display.addSelectionListener(new DisplayCertListener(this, shell, aliasList));
    
    Composite buttonGroup = new Composite(shell, SWT.NONE);
    GridLayout buttonGroupGrid = new GridLayout();
    buttonGroupGrid.numColumns = 2;
    buttonGroupGrid.makeColumnsEqualWidth = true;
    buttonGroup.setLayout(buttonGroupGrid);

    Button ok = new Button(buttonGroup, SWT.PUSH);
    ok.setText("Save");
    GridData okLayout = new GridData();
    okLayout.widthHint = labelWidth;
    okLayout.grabExcessHorizontalSpace = true;
    // Save takes the spare width of its column and aligns to that column's end, which places it
    // next to Cancel.
    okLayout.horizontalAlignment = GridData.END;
    ok.setLayoutData(okLayout);
    ok.addSelectionListener(new SaveCertListener (this, aliasList, shell));

    Button cancel = new Button(buttonGroup, SWT.PUSH);
    cancel.setText("Cancel");
    GridData cancelLayout = new GridData();
    cancelLayout.widthHint = labelWidth;
    cancel.setLayoutData(cancelLayout);
    cancel.addSelectionListener(new CancelCertListener (this, shell));
    // Making Save the default button means that pressing Enter saves the current selection.
    shell.setDefaultButton(ok);
  }
}
