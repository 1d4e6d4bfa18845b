/*
 * Main window of the DWFx signer. main reads the flags and runs the window until it closes.
 * createContents sets the product, runs the shared BaseWindow setup, then builds a certificate
 * group (store, alias, Display, Change), a document group (original and signed paths with their
 * buttons), and Sign and Reset buttons. The widgets are handed to small listener classes that
 * share state only through AppSettings and the widgets themselves, so a listener is attached only
 * after every widget it needs exists.
 */
package com.fenvonor.app;


import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/***************************************************************************
 * Signer for Design Web Format (DWFx) files.
 ***************************************************************************/
public class MyDWFSigner extends BaseWindow {

	/**
	 * File dialog filters used by BrowseDocumentAction; names and extensions pair by index.
	 */
	static final String[] filterNames = { "Design Web Format Files (*.dwfx)" };
	static final String[] filterExtensions = { "*.dwfx" };

	public MyDWFSigner() {
		super(null);
	}

	public static void main(String args[]) {
		// -debug turns on debug error reporting; -version prints the version and startup
		// continues. Other arguments are ignored.
		for (int i = 0, n = args.length; i < n; i++) {
			if (args[i].equalsIgnoreCase("-debug"))
				ErrorReporter.getInstance().enableDebug();
			if (args[i].equalsIgnoreCase("-version"))
				System.out.println(AppSettings.getInstance().getVersion());
		}

		MyDWFSigner w = new MyDWFSigner();
		w.setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX);
		// A blocking open runs the event loop until the window closes, after which the display is
		// disposed.
		w.setBlockOnOpen(true);
		w.addStatusLine();
		w.open();
		Display.getCurrent().dispose();
	}

	@Override
	public Control createContents(Composite parent) {

		// Set before setupWindow, which reads the product name for the shell title and the icon
		// path.
		AppSettings.getInstance().setProduct("MyDWFSigner");

		super.setupWindow(parent);
		
		Composite content = new Composite(parent, SWT.NULL);
		RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
		rowLayout.fill = true;
		content.setLayout(rowLayout);

		// Certificate Group
		Group certGroup = new Group(content, SWT.NULL);
		certGroup.setText("Certificate");
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		certGroup.setLayout(layout);

		Label label = new Label(certGroup, SWT.NULL);
		label.setText("Store:");

		// Store Combo
		final Combo storeCombo = new Combo(certGroup, SWT.DROP_DOWN
				| SWT.READ_ONLY);
		GridData storeComboGridData = new GridData();
		storeComboGridData.grabExcessHorizontalSpace = true;
		storeComboGridData.horizontalAlignment = GridData.FILL;
		storeCombo.setLayoutData(storeComboGridData);
		// The last entry depends on the platform: the Apple keychain on Mac OS X, otherwise the
		// Windows certificate store.
		final String[] storeNames = {
				"PKCS11 SECURITY DEVICE",
				"PKCS12 KEYSTORE FILE",
				osName.startsWith("Mac OS X") ? "APPLE KEYCHAIN STORE"
						: "WINDOWS CERTIFICATE STORE" };

		storeCombo.setItems(storeNames);
		// On other systems, such as Linux, the Windows store entry is removed; it is the last
		// array entry there, which leaves two combo items.
		if (!(osName.startsWith("Windows") || osName.startsWith("Mac OS X"))) 
			storeCombo.remove("WINDOWS CERTIFICATE STORE");
		// With no saved store type, Windows and Mac OS X default to their native store, the last
		// array entry, with an empty alias, and save it.
		if (AppSettings.getInstance().getStoreType().isEmpty() && osName.startsWith("Windows")) {
			AppSettings.getInstance().setStoreType(
					storeNames[storeNames.length - 1]);
			AppSettings.getInstance().setAlias("");
			AppSettings.getInstance().save();
		}
		if (AppSettings.getInstance().getStoreType().isEmpty() && osName.startsWith("Mac OS X")) {
			AppSettings.getInstance().setStoreType(
					storeNames[storeNames.length - 1]);
			AppSettings.getInstance().setAlias("");
			AppSettings.getInstance().save();
		}
		// offset limits the search to the combo's item count: three items on Windows and Mac OS X,
		// two elsewhere, so select never targets the removed entry. If the saved type matches
		// nothing, the combo is left with no selection.
		int offset = -1;
		if (osName.startsWith("Windows")) offset = 0;
		if (osName.startsWith("Mac OS X")) offset = 0;
		for (int i = 0; i < storeNames.length + offset; i++) {
			if (!AppSettings.getInstance().getStoreType().isEmpty()
					&& AppSettings.getInstance().getStoreType().equals(storeNames[i])) {
				storeCombo.select(i); 
				break; 
			}
		}

		// Two empty labels fill the remaining cells of the four-column first row, which pushes
		// Alias onto the second row.
		new Label(certGroup, SWT.NULL).setText("");
		new Label(certGroup, SWT.NULL).setText("");

		Label aliasLabel = new Label(certGroup, SWT.NULL);
		aliasLabel.setText("Alias:");
		GridData aliasLabelGridData = new GridData();
		aliasLabelGridData.horizontalAlignment = SWT.END;
		aliasLabel.setLayoutData(aliasLabelGridData);

		// Alias display text
		final Label aliasText = new Label(certGroup, SWT.SINGLE | SWT.BORDER);
		aliasText.setText(AppSettings.getInstance().getAlias());
		GridData aliasTextGridData = new GridData();
		aliasTextGridData.grabExcessHorizontalSpace = true;
		aliasTextGridData.horizontalAlignment = GridData.FILL;
		aliasText.setLayoutData(aliasTextGridData);

		// Display button
		final Button displayButton = new Button(certGroup, SWT.PUSH);
		displayButton.setText("Display");
		// Without a configured alias, Display and (further down) Browse start disabled and the
		// status line asks for a certificate.
		if (AppSettings.getInstance().getAlias().isEmpty()) {
			displayButton.setEnabled(false);
			getStatusLineManager().setMessage("Please configure a certificate.");
		}
		// Button width is twelve average characters of the button font, for example 12 × 7 px = 84
		// px. The GC is disposed at once because it holds a native resource.
		GC gc = new GC(displayButton);
		int averageCharWidth = gc.getFontMetrics().getAverageCharWidth();
		int buttonSize = 12 * averageCharWidth;
		gc.dispose();
		GridData displayButtonGridData = new GridData();
		displayButtonGridData.widthHint = buttonSize;
		displayButton.setLayoutData(displayButtonGridData);
		displayButton.addSelectionListener(new ShowCertificateAction(this));

		// Change button
		final Button changeButton = new Button(certGroup, SWT.PUSH);
		changeButton.setText("Change");
		GridData changeButtonGridData = new GridData();
		changeButtonGridData.widthHint = buttonSize;
		changeButton.setLayoutData(changeButtonGridData);
		changeButton.addSelectionListener(new ChangeCertificateAction(this)
			);

		// Document Group
		Group docGroup = new Group(content, SWT.NULL);
		docGroup.setText("Document");
		GridLayout gL = new GridLayout();
		gL.numColumns = 4;
		docGroup.setLayout(gL);

		// Original
		new Label(docGroup, SWT.NULL).setText("Original:");

		final Text originalText = new Text(docGroup, SWT.BORDER);
		GridData originalTextGridData = new GridData();
		// Forty average characters wide, which is 280 px at 7 px per character.
		originalTextGridData.widthHint = 40 * averageCharWidth;
		originalText.setLayoutData(originalTextGridData);

		final Button browseButton = new Button(docGroup, SWT.PUSH);
		browseButton.setText("Browse...");
		if (AppSettings.getInstance().getAlias().isEmpty())
			browseButton.setEnabled(false);
		GridData browseButtonGridData = new GridData();
		browseButtonGridData.widthHint = buttonSize;
		browseButtonGridData.horizontalAlignment = GridData.FILL;
		browseButton.setLayoutData(browseButtonGridData);

		// View Original Document button
		final Button viewOriginalButton = new Button(docGroup, SWT.PUSH);
		viewOriginalButton.setText("View");
		GridData viewOriginalButtonGridData = new GridData();
		viewOriginalButtonGridData.widthHint = buttonSize;
		viewOriginalButton.setLayoutData(viewOriginalButtonGridData);
		// Disabled until a file is chosen; BrowseDocumentAction enables it.
		viewOriginalButton.setEnabled(false);
		viewOriginalButton
				.addSelectionListener(new ViewOriginalAction(this, originalText));

		// Attached only now because the listener needs browseButton, created just above. For the
		// same reason the Browse listener is added last, once signButton exists.
		storeCombo.addSelectionListener(new CertificateSelectAction(
				this, storeNames, storeCombo, aliasText, displayButton, browseButton));

		// Signed
		Label signedLabel = new Label(docGroup, SWT.NULL);
		signedLabel.setText("Signed:");
		GridData signedLabelGridData = new GridData();
		signedLabelGridData.horizontalAlignment = SWT.END;
		signedLabel.setLayoutData(signedLabelGridData);

		final Text signedText = new Text(docGroup, SWT.BORDER);
		GridData signedTextGridData = new GridData();
		signedTextGridData.horizontalAlignment = GridData.FILL;
		signedText.setLayoutData(signedTextGridData);

		final Button folderButton = new Button(docGroup, SWT.NONE);
		folderButton.setText("Folder...");
		folderButton.setEnabled(false);
		GridData folderButtonGridData = new GridData();
		folderButtonGridData.widthHint = buttonSize;
		folderButton.setLayoutData(folderButtonGridData);
		// The folder button starts disabled; BrowseDocumentAction enables it and a successful sign
		// disables it again.
		folderButton.addSelectionListener(new BrowseFolderAction(this,
				signedText));

		// View Signed Document button
		final Button viewSignedButton = new Button(docGroup, SWT.NONE);
		viewSignedButton.setText("View");
		GridData viewSignedButtonGridData = new GridData();
		viewSignedButtonGridData.widthHint = buttonSize;
		viewSignedButton.setLayoutData(viewSignedButtonGridData);
		viewSignedButton.setEnabled(false);
		viewSignedButton
				.addSelectionListener(new ViewSignedAction(this, signedText));

		// If the cert info changed then update the certificate controls
		parent.getShell().addShellListener(
				new RefreshOnActivate(this, aliasText,
						displayButton, browseButton));

		Composite buttons = new Composite(content, SWT.NULL);

		GridLayout buttonsLayout = new GridLayout();
		buttonsLayout.numColumns = 2;
		buttonsLayout.makeColumnsEqualWidth = true;
		buttons.setLayout(buttonsLayout);

		// Sign button
		final Button signButton = new Button(buttons, SWT.PUSH);
		signButton.setText("Sign");
		// Sign stays disabled until BrowseDocumentAction enables it after a file is chosen.
		signButton.setEnabled(false);
		GridData signButtonGridData = new GridData();
		signButtonGridData.grabExcessHorizontalSpace = true;
		signButtonGridData.horizontalAlignment = SWT.END;
		signButtonGridData.widthHint = buttonSize;
		signButton.setLayoutData(signButtonGridData);
		signButton.addSelectionListener(new SignAction(this, originalText,
				signedText, viewSignedButton, folderButton));

		// Reset button
		final Button resetButton = new Button(buttons, SWT.PUSH);
		resetButton.setText("Reset");
		GridData resetButtonGridData = new GridData();
		resetButtonGridData.widthHint = buttonSize;
		resetButton.setLayoutData(resetButtonGridData);
		resetButton.addSelectionListener(new ResetListener(this, originalText,
				signedText, viewOriginalButton, folderButton, viewSignedButton,
				signButton));

		// Browse button
		browseButton.addSelectionListener(new BrowseDocumentAction(this,
				originalText, signedText, viewOriginalButton, folderButton,
				viewSignedButton, signButton));

		return parent;
	}

}
