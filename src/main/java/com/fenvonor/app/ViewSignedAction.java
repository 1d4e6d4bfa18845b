/*
 * Opens the signed output path in a viewer chosen by OS name, the same way ViewOriginalAction
 * opens the original: rundll32 on Windows, open on Mac OS X, evince on Linux.
 */
package com.fenvonor.app;


import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Text;

class ViewSignedAction extends SelectionAdapter {
	final MyDWFSigner owner;
	private final Text signedText;

	ViewSignedAction(MyDWFSigner instance, Text signedText) {
		this.owner = instance;
		this.signedText = signedText;
	}

	public void widgetSelected(SelectionEvent selectionevent) {
		try {
			if (owner.osName.startsWith("Windows")) {
				Runtime.getRuntime().exec(
						"rundll32 url.dll,FileProtocolHandler "
								+ signedText.getText());
			} else if (owner.osName.startsWith("Mac OS X")) {
				String cmd[] = { "open", signedText.getText() };
				Runtime.getRuntime().exec(cmd);
			} else if (owner.osName.startsWith("Linux")) {
				String cmd[] = { "evince", signedText.getText() };
				Runtime.getRuntime().exec(cmd);
			}
		} catch (Exception e) {
			// Launch errors, such as a missing viewer, go to ErrorReporter.
			ErrorReporter.getInstance().report(e);
		}
	}
}
