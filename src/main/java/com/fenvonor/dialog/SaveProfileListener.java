/*
 * Copies the signature profile dialog's text fields into the shared application settings, marks
 * them dirty and saves them, then gives focus back to the parent window and closes the dialog.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.AppSettings;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

class SaveProfileListener extends SelectionAdapter {

    final SignatureProfileDialog outer;

    private final Text locationText;
    private final Text reasonText;
    private final Text contactText;
    private final Text rectangleText;
    private final Text pageText;
    private final Text imageText;
    private final Text templateText;
    private final Shell shell;
    
    /**
     * Arguments come in the order location, reason, contact, rectangle, image, template, page,
     * which differs from the field order; SignatureProfileDialog passes them in this order.
     */
    SaveProfileListener(SignatureProfileDialog sigProfileDialog, Text location,
	Text reason, Text contact, Text rectangle, Text image, Text template,
	Text page, Shell s) {
	super();
	this.outer = sigProfileDialog;
	this.locationText = location;
	this.reasonText = reason;
	this.contactText = contact;
	this.rectangleText = rectangle;
	this.pageText = page;
	this.imageText = image;
	this.templateText = template;
	this.shell = s;
    }

    @Override
    public void widgetSelected(SelectionEvent se) {
	// Every field is read before shell.close below, because closing disposes these widgets and
	// reading a disposed widget throws. Disabled fields are read too, so their loaded values are
	// written back unchanged.
	AppSettings.getInstance().setLocation(locationText.getText());
	AppSettings.getInstance().setReason(reasonText.getText());
	AppSettings.getInstance().setContact(contactText.getText());
	AppSettings.getInstance().setRectangle(rectangleText.getText());
	AppSettings.getInstance().setImagePath(imageText.getText());
	AppSettings.getInstance().setTemplate(templateText.getText());
	AppSettings.getInstance().setPage(pageText.getText());
	AppSettings.getInstance().setDirty(true);
	AppSettings.getInstance().save();
	shell.getParent().getShell().setActive();
	shell.close();
    }
}
