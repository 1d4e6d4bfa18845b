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
 * Writes the PKCS#12 file, its password, the save-password choice and the selected alias into
 * AppSettings when Save is pressed, then closes the dialog.
 */
class SetupOkListener
extends SelectionAdapter {

	private final Text passwordText;
	private final Text fileText;
	private final Button savePasswordButton;
	private final Combo aliasCombo;
	private final Shell shell;
	final Pkcs12ConfigDialog owner;

	SetupOkListener(Pkcs12ConfigDialog owner, Text passwordText, Text fileText, Button savePasswordButton, Combo aliasCombo, Shell shell) {
		this.owner = owner;
		this.passwordText = passwordText;
		this.fileText = fileText;
		this.savePasswordButton = savePasswordButton;
		this.aliasCombo = aliasCombo;
		this.shell = shell;
	}

	public void widgetSelected(SelectionEvent e) {
		AppSettings.getInstance().setPkcs12Password(this.passwordText.getText());
		AppSettings.getInstance().setPkcs12File(this.fileText.getText());
		AppSettings.getInstance().setSavePassword(this.savePasswordButton.getSelection());
		// Saved before the key store loads here; a failed load is only reported, and the aliases
		// are still read afterwards.
		AppSettings.getInstance().save();
		try {
			Pkcs12KeyStore.getInstance().load();
		} catch (Exception ex) {
			ErrorReporter.getInstance().report(ex);
		}
		String[] aliases = Pkcs12KeyStore.getInstance().getPrivateKeyAliases();
		// The store is loaded here only to list its aliases and is unloaded right after.
		Pkcs12KeyStore.getInstance().unload();
		// The combo's selection index is used directly on getPrivateKeyAliases(), so the combo
		// must list aliases in that same order.
		AppSettings.getInstance().setAlias(aliases[this.aliasCombo.getSelectionIndex()]);
		AppSettings.getInstance().save();
		this.shell.getParent().getShell().setActive();
		this.shell.close();
	}
}
