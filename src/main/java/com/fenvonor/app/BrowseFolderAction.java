/*
 * Replaces the folder of the signed output path with one the user picks and keeps the file name.
 * When there is no output path yet, the folder alone becomes the path.
 */
package com.fenvonor.app;

import java.io.File;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Text;

class BrowseFolderAction extends SelectionAdapter {
	final MyDWFSigner owner;
	private final Text signedText;

	BrowseFolderAction(MyDWFSigner instance, Text signedText) {
		this.owner = instance;
		this.signedText = signedText;
	}

	public void widgetSelected(SelectionEvent selectionevent) {
		DirectoryDialog folderDialog = new DirectoryDialog(owner.getShell());
		String directory = folderDialog.open();

		if (directory != null) {
			// The trailing separator is stripped because one is put back before the kept file name
			// below. For example, "/out/" with "/docs/a-signed.dwfx" or "a-signed.dwfx" gives
			// "/out/a-signed.dwfx".
			if (directory.endsWith("\\") || directory.endsWith("/"))
				directory = directory.substring(0, directory.length() - 1);

			if (signedText.getText().length() > 0) {
				int lastSlash = 0;

				// On Windows both separators count, and whichever comes last is used, so
				// "D:\docs\a-signed.dwfx" yields "a-signed.dwfx". Elsewhere only "/" counts. With
				// no separator found, lastIndexOf gives -1 and the whole text is kept as the file
				// name.
				if (owner.osName.startsWith("Windows"))
					lastSlash = Math.max(signedText.getText().lastIndexOf("\\"), signedText.getText().lastIndexOf("/"));
				else
					lastSlash = signedText.getText().lastIndexOf("/");

				signedText.setText(directory + File.separator
						+ signedText.getText().substring(lastSlash + 1));
			} else {
				signedText.setText(directory);
			}
		}
	}
}
