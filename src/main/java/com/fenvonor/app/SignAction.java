/*
 * Signs the chosen original into the signed path when Sign is pressed. It applies a size limit
 * when the product is unlicensed and reports progress or errors on the status line.
 */
package com.fenvonor.app;

import com.fenvonor.keystore.KeyStoreFactory;
import com.fenvonor.opc.DigitalSigner;

import java.io.File;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

class SignAction extends SelectionAdapter {
	final MyDWFSigner owner;
	private final Button folderButton;
	private final Text originalText;
	private final Text signedText;
	private final Button viewSignedButton;

	SignAction(MyDWFSigner instance, Text originalText, Text signedText, Button viewSignedButton, Button folderButton) {
		this.owner = instance;
		this.originalText = originalText;
		this.signedText = signedText;
		this.viewSignedButton = viewSignedButton;
		this.folderButton = folderButton;
	}

	public void widgetSelected(SelectionEvent se) {
		this.owner.getStatusLineManager().setMessage("Interfacing with Key Store. Please wait...");
		try {
			// Evaluation mode applies only when the product is unlicensed, the store is a PKCS12
			// file, and the upper-cased certificate serial of the configured alias equals a fixed
			// value.
			boolean evalMode = false;
			if (!owner.licensed) {
				if (AppSettings.getInstance().getStoreType().equals("PKCS12 KEYSTORE FILE")) {
					if (KeyStoreFactory.createKeyStore()
							.getSerialNumber(AppSettings.getInstance().getAlias()).toUpperCase().equals("B08C5FB9F0196174")) {
						evalMode = true;
					}
				}
			}
			long fileLength = new File(originalText.getText()).length();
			// Unlicensed runs without evaluation mode refuse files over 1048576 bytes: a
			// 2,000,000-byte file is refused, while exactly 1048576 bytes passes.
			if (!owner.licensed && !evalMode && fileLength > 1048576) {
				owner.getStatusLineManager().setMessage("File larger than 1 MB. Please use evaluation Key Store to test!");
			} else {
				DigitalSigner.getInstance().sign(
						originalText.getText(),
						signedText.getText());
				// After success the signed file can be viewed, and the folder choice is locked.
				viewSignedButton.setEnabled(true);
				folderButton.setEnabled(false);
				owner.getStatusLineManager().setMessage("Document signed");
			}
		} catch (Exception ex) {
			this.owner.getStatusLineManager().setMessage(
					ex.getMessage());
		}
	}
}
