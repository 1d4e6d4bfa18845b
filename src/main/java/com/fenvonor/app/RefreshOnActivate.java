/*
 * Keeps the alias label and the Display and Browse buttons in step with the saved alias each time
 * the main shell is activated, such as after a certificate dialog closes.
 */
package com.fenvonor.app;


import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

class RefreshOnActivate extends ShellAdapter {
	final MyDWFSigner owner;
	private final Label aliasText;
	private final Button browseButton;
	private final Button displayButton;

	RefreshOnActivate(MyDWFSigner instance, Label aliasText,
			Button displayButton, Button browseButton) {
		this.owner = instance;
		this.aliasText = aliasText;
		this.displayButton = displayButton;
		this.browseButton = browseButton;
	}

	public void shellActivated(ShellEvent shellevent) {
		// Acts only when the saved alias differs from the label, so plain focus changes leave the
		// buttons and status line untouched.
		if (!AppSettings.getInstance().getAlias().equals(aliasText.getText())) {
			aliasText.setText(AppSettings.getInstance().getAlias());
			if (!AppSettings.getInstance().getAlias().isEmpty()) {
				displayButton.setEnabled(true);
				browseButton.setEnabled(true);
				owner.getStatusLineManager().setMessage("");
			} else {
				displayButton.setEnabled(false);
				browseButton.setEnabled(false);
				owner.getStatusLineManager().setMessage(
						"Please configure a certificate.");
			}
		}
	}
}
