/*
 * Lets the user pick a PNG image through a native open-file dialog and copies the chosen path into
 * the image text field of the signature profile dialog, using that dialog's shared filter arrays.
 */
package com.fenvonor.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

class BrowseImageListener extends SelectionAdapter {

    final SignatureProfileDialog outer;
    private final Text text;
    
    BrowseImageListener(SignatureProfileDialog sigProfileDialog, Text imageText) {
	super();
	this.outer = sigProfileDialog;
	text = imageText;
    }

    @Override
    public void widgetSelected(SelectionEvent se) {
	FileDialog fileDialog = new FileDialog(outer.getParent().getShell(), SWT.OPEN);
	fileDialog.setFilterNames(SignatureProfileDialog.FILTER_NAMES);
	fileDialog.setFilterExtensions(SignatureProfileDialog.FILTER_EXTENSIONS);
	// open blocks until the user chooses or cancels; a cancel yields null, so the field keeps its
	// old text.
	String filePath = fileDialog.open();
	if (filePath != null) {
	    text.setText(filePath);
	}
    }
}
