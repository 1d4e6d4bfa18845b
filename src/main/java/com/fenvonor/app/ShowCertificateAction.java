package com.fenvonor.app;

import com.fenvonor.dialog.CertDetailDialog;
import com.fenvonor.keystore.KeyStoreFactory;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowCertificateAction extends SelectionAdapter {
	final MyDWFSigner owner;

	ShowCertificateAction(MyDWFSigner instance) {
		this.owner = instance;
	}

	/**
	 * The dialog opens only when the certificate lookup succeeds. The failure text goes to the
	 * status line.
	 */
	public void widgetSelected(SelectionEvent event) {
		CertDetailDialog dialog = new CertDetailDialog(owner.getShell());
		try {
			dialog.setCertificate(KeyStoreFactory.createKeyStore()
					.getCertificateInfo(AppSettings.getInstance().getAlias()));
		} catch (Exception e) {
			owner.getStatusLineManager().setMessage(e.getMessage());
			return;
		}
		dialog.open();
	}
}
