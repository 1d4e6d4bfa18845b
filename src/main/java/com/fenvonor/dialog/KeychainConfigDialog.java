/*
 * Shows a modal dialog for choosing which keychain certificate alias to use. open builds the
 * widgets, centers the packed shell over its parent and pumps events until the shell is disposed,
 * so the call blocks. createContents loads the saved settings, fills a read-only combo with the
 * key store's private-key aliases and preselects the saved one. The Display, Save and Cancel
 * buttons get listeners that share the combo and the shell.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.AppSettings;
import com.fenvonor.app.ErrorReporter;
import com.fenvonor.keystore.AppleKeyStore;

import org.eclipse.swt.SWT;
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

public class KeychainConfigDialog extends Dialog {
    
    public KeychainConfigDialog (Shell parent) {
	this (parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
    }

    public KeychainConfigDialog (Shell parent, int style) {
	super (parent, style);
	setText(AppSettings.getInstance().getProductName() + " - Certificate Configuration");
    }

    public void open () {
	Shell parent = getParent();
        Shell shell = new Shell(parent, getStyle());
        shell.setText(getText());
        createContents(shell);
        shell.pack();

        Rectangle parentBounds = parent.getBounds();
	Rectangle shellBounds = shell.getBounds();
	// Centers the dialog on the parent: for a parent 800 wide at x 100 and a shell 400 wide, x =
	// (800 - 400) / 2 + 100 = 300. A shell wider than the parent lands left of the parent's edge.
	int x = ((parentBounds.width - shellBounds.width) / 2) + parentBounds.x;
	int y = ((parentBounds.height - shellBounds.height)/ 2) + parentBounds.y;
	shell.setLocation(new Point(x, y));

	shell.open ();
	Display display = parent.getDisplay ();
	// Until a listener closes the shell, events are pumped here and the thread sleeps when none
	// are queued.
	while (!shell.isDisposed ()) {
	    if (!display.readAndDispatch ()) display.sleep ();
	}
    }

    private void createContents(Shell shell) {
	AppSettings settings = AppSettings.getInstance();
	// Settings are loaded before the combo is filled, so the saved alias compared below is
	// current.
	settings.load();
	
	RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
	rowLayout.fill = true;
	shell.setLayout(rowLayout);
	
	Group certGrp = new Group(shell, SWT.NONE);
	certGrp.setText("Certificate");
	GridLayout glCert = new GridLayout();
	glCert.numColumns = 3;
	certGrp.setLayout(glCert);

        Label aliasLabel = new Label(certGrp, SWT.NONE);
        aliasLabel.setText("Alias:");

	GC gc = new GC(aliasLabel);
	int widthAvgChar = gc.getFontMetrics().getAverageCharWidth();
	// Sizes are in average character widths of the label font: with 7-pixel characters a button is
	// 84 pixels wide and the combo 329.
	int btnMinWidth = 12 * widthAvgChar;
	// The GC holds a native resource and is disposed as soon as the font metric is read.
	gc.dispose();

	Combo aliasCombo = new Combo(certGrp, SWT.DROP_DOWN | SWT.READ_ONLY);
	GridData gdAliasCombo = new GridData();
	gdAliasCombo.grabExcessHorizontalSpace = true;
	gdAliasCombo.horizontalAlignment = GridData.FILL;
	gdAliasCombo.widthHint = 47*widthAvgChar;
	aliasCombo.setLayoutData(gdAliasCombo);

	try {
	    AppleKeyStore store = AppleKeyStore.getInstance();
	    store.load();
	    String[] aliases = store.getPrivateKeyAliases();
	    aliasCombo.setItems(aliases);
	    
	    for (int i = 0; i < aliases.length; i++) {
		// Only an exact, non-empty match is selected; with no match or an empty saved alias the
		// combo shows no selection.
		if (!settings.getAlias().isEmpty() && settings.getAlias().equals(aliases[i])) {
		    aliasCombo.select(i);
		    break;
		}
	    }
	} catch (Exception ex) {
	    ErrorReporter.getInstance().report(ex);
	}
        
        Button displayBtn = new Button(certGrp, SWT.PUSH);
	displayBtn.setText("Display");
	GridData gdDisplayBtn = new GridData();
	gdDisplayBtn.widthHint = btnMinWidth;
	displayBtn.setLayoutData(gdDisplayBtn);
	displayBtn.addSelectionListener(new KeychainDisplayCertListener(this, shell, aliasCombo));

	// button bar
	Composite buttonBar = new Composite(shell, SWT.NONE);
	GridLayout glButtonBar = new GridLayout();
	glButtonBar.numColumns = 2;
	glButtonBar.makeColumnsEqualWidth = true;
	buttonBar.setLayout(glButtonBar);

	// save button
	Button saveBtn = new Button(buttonBar, SWT.PUSH);
	saveBtn.setText("Save");
	GridData gdSaveBtn = new GridData();
	gdSaveBtn.widthHint = btnMinWidth;
	gdSaveBtn.grabExcessHorizontalSpace = true;
	gdSaveBtn.horizontalAlignment = SWT.END;
	saveBtn.setLayoutData(gdSaveBtn);
	saveBtn.addSelectionListener(new KeychainSaveCertListener(this, aliasCombo, shell));

	// cancel button
	Button cancelBtn = new Button(buttonBar, SWT.PUSH);
	cancelBtn.setText("Cancel");
	GridData gdCancelBtn = new GridData();
	gdCancelBtn.widthHint = btnMinWidth;
	cancelBtn.setLayoutData(gdCancelBtn);
	cancelBtn.addSelectionListener(new KeychainCancelListener(this, shell));
	
	// Pressing Enter in the dialog triggers Save.
	shell.setDefaultButton(saveBtn);
    }
}
