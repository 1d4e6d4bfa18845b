/*
 * Opens the original file with the platform's handler: rundll32's FileProtocolHandler on Windows,
 * open on Mac OS X, evince on Linux. Other systems do nothing.
 */
package com.fenvonor.app;


import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Text;

class ViewOriginalAction extends SelectionAdapter {
	final MyDWFSigner owner;
	private final Text originalText;

	ViewOriginalAction(MyDWFSigner instance, 
			Text originalText) {
		this.owner = instance;
		this.originalText = originalText;
	}

	public void widgetSelected(SelectionEvent selectionevent) {
		try {
			// The command only starts the viewer; the action does not wait for it to exit.
			if (owner.osName.startsWith("Windows"))
				Runtime.getRuntime().exec(
						"rundll32 url.dll,FileProtocolHandler "
								+ originalText.getText());
			else if (owner.osName.startsWith("Mac OS X")) {
				String cmd[] = { "open", originalText.getText() };
				Runtime.getRuntime().exec(cmd);
			} else if (owner.osName.startsWith("Linux")) {
				String cmd[] = { "evince", originalText.getText() };
				Runtime.getRuntime().exec(cmd);
			}
		} catch (Exception e) {
			// Launch failures go to ErrorReporter, not to the status line.
			ErrorReporter.getInstance().report(e);
		}
	}
}
