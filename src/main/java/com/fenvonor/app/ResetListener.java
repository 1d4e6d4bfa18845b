/*
 * Responds to a reset selection by emptying both document text fields and disabling the four
 * action buttons, so nothing can be viewed, opened in a folder or signed until other code fills
 * and enables them again. The status line is cleared only when a signing alias is configured.
 */
package com.fenvonor.app;


import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

/**
 * Clears the original and signed document fields and disables both View buttons, Folder... and
 * Sign when reset is selected.
 */
class ResetListener extends SelectionAdapter {

    final MyDWFSigner signer;
    private final Text originalText;
    private final Text signedText;
    private final Button viewOriginalButton;
    private final Button folderButton;
    private final Button viewSignedButton;
    private final Button signButton;
    
    ResetListener(MyDWFSigner signer,
                       Text originalText,
                       Text signedText, 
                       Button viewOriginalButton,
                       Button folderButton, 
                       Button viewSignedButton,
                       Button signButton)
    {
	this.signer = signer;
	
	this.originalText = originalText;
	this.signedText = signedText;
	this.viewOriginalButton = viewOriginalButton;
	this.folderButton = folderButton;
	this.viewSignedButton = viewSignedButton;
	this.signButton = signButton;
    }
    
    public void widgetSelected(SelectionEvent e) 
    {
	originalText.setText("");
	signedText.setText("");
	viewOriginalButton.setEnabled(false);
	folderButton.setEnabled(false);
	viewSignedButton.setEnabled(false);
	signButton.setEnabled(false);
        // When no alias is set, the status message is left as it is; getAlias must not return null
        // here, because isEmpty is called on it directly.
        if (!AppSettings.getInstance().getAlias().isEmpty())
        {
            signer.getStatusLineManager().setMessage(""); 
        }
    } // widgetSelected
    
} // class ResetListener
