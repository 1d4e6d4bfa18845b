package com.fenvonor.app;


import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

/**
 * Clears the PIN and path fields and disables the sign, browse, remove and save buttons when reset
 * is selected.
 */
class ResetListener extends SelectionAdapter {

    final MyDWFSigner signer;
    private final Text pinText;
    private final Text pathText;
    private final Button signButton;
    private final Button browseButton;
    private final Button removeButton;
    private final Button saveButton;
    
    ResetListener(MyDWFSigner signer,
                       Text pinText,
                       Text pathText, 
                       Button signButton,
                       Button browseButton, 
                       Button removeButton,
                       Button saveButton)
    {
	this.signer = signer;
	
	this.pinText    = pinText;
	this.pathText   = pathText;
	this.signButton = signButton;
	this.browseButton = browseButton;
	this.removeButton = removeButton;
	this.saveButton = saveButton;
    }
    
    public void widgetSelected(SelectionEvent e) 
    {
	pinText.setText("");
	pathText.setText("");
	signButton.setEnabled(false);
	browseButton.setEnabled(false);
	removeButton.setEnabled(false);
	saveButton.setEnabled(false);
        // The status line is cleared only when an alias is configured; with an empty alias the
        // current message stays.
        if (!AppSettings.getInstance().getAlias().isEmpty())
        {
            signer.getStatusLineManager().setMessage(""); 
        }
    } // widgetSelected
    
} // class ResetListener
