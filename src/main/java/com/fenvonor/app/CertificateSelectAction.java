/*
 * Reacts to a new choice in the store combo by saving it as the store type and clearing the saved
 * alias, since an alias belongs to one store. Picking the same store again does nothing.
 */
package com.fenvonor.app;


import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;

class CertificateSelectAction extends SelectionAdapter {
	final MyDWFSigner owner;
	private final String[] storeNames;
	private final Combo storeCombo;
	private final Label aliasText;
	private final Button displayButton;
	private final Button browseButton;

	CertificateSelectAction(MyDWFSigner instance,
			String[] storeNames, Combo storeCombo, Label aliasText, Button displayButton, Button browseButton) {
		this.owner = instance;
		this.storeNames = storeNames;
		this.storeCombo = storeCombo;
		this.aliasText = aliasText;
		this.displayButton = displayButton;
		this.browseButton = browseButton;
	}

	public void widgetSelected(SelectionEvent selectionevent) {
		// The combo index is used directly into storeNames; they match because the only entry ever
		// removed from the combo is the last one.
		if (AppSettings.getInstance().getStoreType().isEmpty()
				|| !AppSettings.getInstance().getStoreType()
						.equals(storeNames[storeCombo.getSelectionIndex()])) {
			AppSettings.getInstance().setStoreType(
					storeNames[storeCombo.getSelectionIndex()]);
			AppSettings.getInstance().setAlias("");
			AppSettings.getInstance().save();
			// Re-runs the PKCS11 login step for the new store. It then shows the now-empty alias
			// and disables Display and Browse until a certificate is configured.
			owner.loginIfPkcs11();
			aliasText.setText(AppSettings.getInstance().getAlias());
			displayButton.setEnabled(false);
			browseButton.setEnabled(false);
			owner.getStatusLineManager().setMessage(
					"Please configure a certificate.");
		}
	}
}
