package com.fenvonor.dialog;

import com.fenvonor.app.AppSettings;
import com.fenvonor.app.ErrorReporter;
import com.fenvonor.keystore.Pkcs12KeyStore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Writes the setup fields into AppSettings when OK is pressed, then closes the setup shell.
 */
class SetupOkListener
extends SelectionAdapter {

	private final Text inputText;
	private final Text secondInputText;
	private final Button flagButton;
	private final Combo slotCombo;
	private final Shell shell;
	final Pkcs12ConfigDialog owner;

	SetupOkListener(Pkcs12ConfigDialog owner, Text text, Text usernameText, Button flagButton, Combo slotCombo, Shell shell) {
		this.owner = owner;
		this.inputText = text;
		this.secondInputText = usernameText;
		this.flagButton = flagButton;
		this.slotCombo = slotCombo;
		this.shell = shell;
	}

	public void widgetSelected(SelectionEvent e) {
		AppSettings.getInstance().setPkcs12Password(this.inputText.getText().toString());
		AppSettings.getInstance().setPkcs12File(this.secondInputText.getText().toString());
		AppSettings.getInstance().setSavePassword(this.flagButton.getSelection());
		// Saved before the key store loads here; a failed load is only reported, and the aliases
		// are still read afterwards.
		AppSettings.getInstance().save();
		try {
			Pkcs12KeyStore.getInstance().load();
		} catch (Exception ex) {
			ErrorReporter.getInstance().report(ex);
		}
		String[] slots = Pkcs12KeyStore.getInstance().getPrivateKeyAliases();
		// The store is loaded here only to list its aliases and is unloaded right after.
		Pkcs12KeyStore.getInstance().unload();
		// The combo's selection index is used directly on getPrivateKeyAliases(), so the combo
		// must list aliases in that same order.
		AppSettings.getInstance().setAlias(slots[this.slotCombo.getSelectionIndex()]);
		AppSettings.getInstance().save();
		this.shell.getParent().getShell().setActive();
		this.shell.close();
	}
}
