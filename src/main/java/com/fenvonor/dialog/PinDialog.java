/*
 * Shows a modal PIN entry window centered over its parent and blocks until that window is
 * disposed. buildLayout reloads settings, then lays out an icon, a hint naming the slot, a masked
 * PIN field and OK/Cancel buttons. The button listeners write or clear the settings PIN and close
 * the shell, which ends show's event loop. Widths come from the font's average character width, so
 * the window scales with the font.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.AppSettings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the PIN and stores it in AppSettings through PinOkListener; Cancel clears it through
 * PinCancelListener.
 */
public class PinDialog
extends Dialog {

	public PinDialog(Shell parent) {
		this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	}

	public PinDialog(Shell parent, int style) {
		super(parent, style);
		setText(AppSettings.getInstance().getProductName() + " - PIN Entry");
	}

	public void show() {
		Shell shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		buildLayout(shell);
		shell.pack();
		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = shell.getBounds();
		// Centers on the parent: a parent at x 100 and 800 wide with a 400-wide dialog gives x =
		// (800 - 400) / 2 + 100 = 300.
		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;
		shell.setLocation(new Point(locationX, locationY));

		shell.open();
		Display display = getParent().getDisplay();
		// Runs the event loop here so show returns only after OK, Cancel or the window trim
		// disposes the shell, letting the caller read the PIN right after.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	private void buildLayout(Shell shell) {
		// Settings are reloaded first so the product name and slot index used below reflect what
		// is stored.
		AppSettings.getInstance().load();
		RowLayout mainLayout = new RowLayout(SWT.VERTICAL);
		mainLayout.fill = true;
		shell.setLayout(mainLayout);

		Group targetInfoGroup = new Group(shell, SWT.NONE);
		targetInfoGroup.setText("PIN Entry");
		GridLayout gLayout = new GridLayout();
		gLayout.numColumns = 2;
		targetInfoGroup.setLayout(gLayout);

		Label iconLabel = new Label(targetInfoGroup, SWT.NONE);
		// The icon path follows the lower-cased product name: a name of "Abc" loads
		// images/abc64x64.png, relative to the working directory.
		iconLabel.setImage(new Image(null, "images/" + AppSettings.getInstance().getProductName().toLowerCase() + "64x64.png"));
		GC gC = new GC(iconLabel);
		// With an average char width of 7 pixels, buttons get 84, the hint 420 and the PIN field
		// 105 pixels of width hint.
		int charWidth = gC.getFontMetrics().getAverageCharWidth();
		int buttonWidth = 12 * charWidth;
		// The GC holds a native resource and is only needed for this measurement.
		gC.dispose();
		GridData gData = new GridData();
		gData.horizontalAlignment = SWT.RIGHT;

		iconLabel.setLayoutData(gData);

		String hintMessage = "Your card requires a PIN to login (to retrieve aliases and certificates) and to sign documents.";
		hintMessage = hintMessage + "\nIMPORTANT: the PIN corresponds to slot " + AppSettings.getInstance().getSlotListIndex() + ". Using a PIN for a different slot may lock your PIN.";
		hintMessage = hintMessage + "\nNote: the PIN will be remembered for this session only.";
		Label hintLabel = new Label(targetInfoGroup, 196);
		hintLabel.setText(hintMessage);
		GridData hintGData = new GridData();
		hintGData.widthHint = (60 * charWidth);
		hintGData.grabExcessHorizontalSpace = true;
		hintGData.horizontalAlignment = SWT.FILL;
		hintGData.grabExcessVerticalSpace = true;
		hintGData.verticalAlignment = SWT.FILL;
		hintLabel.setLayoutData(hintGData);

		Label pinLabel = new Label(targetInfoGroup, SWT.NONE);
		pinLabel.setText("PIN:");
		GridData pinLabelGData = new GridData();
		pinLabelGData.horizontalAlignment = SWT.RIGHT;
		pinLabel.setLayoutData(pinLabelGData);
		// PASSWORD masks the typed characters; the field's text is read by PinOkListener when OK
		// is pressed.
		Text pinText = new Text(targetInfoGroup, SWT.BORDER | SWT.PASSWORD);
		GridData pinTextGData = new GridData();
		pinTextGData.widthHint = (15 * charWidth);
		pinText.setLayoutData(pinTextGData);

		Composite buttonBar = new Composite(shell, SWT.NONE);
		GridLayout bLayout = new GridLayout();
		bLayout.numColumns = 2;
		bLayout.makeColumnsEqualWidth = true;
		buttonBar.setLayout(bLayout);

		Button okButton = new Button(buttonBar, SWT.PUSH);
		okButton.setText("OK");
		GridData okButtonGData = new GridData();
		okButtonGData.widthHint = buttonWidth;
		okButtonGData.grabExcessHorizontalSpace = true;
		okButtonGData.horizontalAlignment = SWT.RIGHT;
		okButton.setLayoutData(okButtonGData);
		okButton.addSelectionListener(new PinOkListener(this, pinText, shell));

		Button cancelButton = new Button(buttonBar, SWT.PUSH);
		cancelButton.setText("Cancel");
		GridData cancelButtonGData = new GridData();
		cancelButtonGData.widthHint = buttonWidth;
		cancelButton.setLayoutData(cancelButtonGData);
		cancelButton.addSelectionListener(new PinCancelListener(this, shell));

		// Makes Enter in the PIN field act as OK.
		shell.setDefaultButton(okButton);
	}
}
