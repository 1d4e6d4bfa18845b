/*
 * Handles the Browse button: lets the user pick a DWFx file, fills in the original path and a
 * suggested signed path, and enables the controls that need a chosen file. The view-signed button
 * is disabled because no signed output exists yet for the new choice, and the status line is
 * cleared.
 */
package com.fenvonor.app;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

class BrowseDocumentAction extends SelectionAdapter {
	final MyDWFSigner owner;
	private final Button folderButton;
	private final Text originalText;
	private final Button signButton;
	private final Text signedText;
	private final Button viewOriginalButton;
	private final Button viewSignedButton;

	BrowseDocumentAction(MyDWFSigner instance,
			Text originalText, Text signedText,
			Button viewOriginalButton, Button folderButton,
			Button viewSignedButton, Button signButton) {
		this.owner = instance;
		this.originalText = originalText;
		this.signedText = signedText;
		this.viewOriginalButton = viewOriginalButton;
		this.folderButton = folderButton;
		this.viewSignedButton = viewSignedButton;
		this.signButton = signButton;
	}

	public void widgetSelected(SelectionEvent se) {
		FileDialog dialog = new FileDialog(owner.getShell(), SWT.OPEN);
		dialog.setFilterNames(MyDWFSigner.filterNames);
		dialog.setFilterExtensions(MyDWFSigner.filterExtensions);
		// dialog.open returns null when the user cancels; the fields and buttons then keep their
		// state.
		String file = dialog.open();
		if (file != null) {
			originalText.setText(file);
			// The suggested output sits next to the input, whatever the extension's case. For
			// example, "C:\docs\plan.DWFX" becomes "C:\docs\plan-signed.dwfx".
			String dwfFileNameSigned = file.replaceAll("(?i)\\.dwfx", "-signed.dwfx");
			signedText.setText(dwfFileNameSigned);
			// Viewing the original, choosing an output folder and signing all need a chosen file,
			// so they are enabled here.
			viewOriginalButton.setEnabled(true);
			folderButton.setEnabled(true);
			viewSignedButton.setEnabled(false);
			signButton.setEnabled(true);
			owner.getStatusLineManager().setMessage("");
		}
	}
}
