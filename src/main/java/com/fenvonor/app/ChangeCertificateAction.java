/*
 * Opens the configuration dialog that matches the saved store type when Change is pressed: the
 * Windows certificate store, the Apple keychain or a PKCS12 file. RefreshOnActivate picks up the
 * changes when the main shell regains focus.
 */
package com.fenvonor.app;

import com.fenvonor.dialog.CertConfigDialog;
import com.fenvonor.dialog.KeychainConfigDialog;
import com.fenvonor.dialog.Pkcs11ConfigDialog;
import com.fenvonor.dialog.Pkcs12ConfigDialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ChangeCertificateAction extends SelectionAdapter {
	final MyDWFSigner owner;

	ChangeCertificateAction(MyDWFSigner instance) {
		this.owner = instance;
	}

	public void widgetSelected(SelectionEvent se) {
		if (AppSettings.getInstance().getStoreType().equals("WINDOWS CERTIFICATE STORE")) {
			CertConfigDialog dialog = new CertConfigDialog(owner.getShell());
			dialog.open();
		} else if (AppSettings.getInstance().getStoreType().equals("APPLE KEYCHAIN STORE")) {
			KeychainConfigDialog dialog = new KeychainConfigDialog(owner.getShell());
			dialog.open();
		} else if (AppSettings.getInstance().getStoreType().equals("PKCS12 KEYSTORE FILE")) {
			Pkcs12ConfigDialog dialog = new Pkcs12ConfigDialog(owner.getShell());
			dialog.open();
		} else {
			// Any other store type, including an empty one, falls back to the PKCS11 device
			// dialog.
			Pkcs11ConfigDialog dialog = new Pkcs11ConfigDialog(owner.getShell());
			dialog.open();
		}
	}
}
