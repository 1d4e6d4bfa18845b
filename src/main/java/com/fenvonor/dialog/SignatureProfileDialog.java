/*
 * Shows a modal dialog for editing the signature profile: location, reason and contact attributes,
 * plus the rectangle, page, image path and template that set the signature's appearance. open
 * builds the widgets, centers the packed shell over its parent and pumps events until the shell is
 * disposed, so it blocks the caller. createContents loads the settings and fills every field from
 * them. It then hands the widgets to BrowseImageListener, SaveProfileListener and
 * CancelProfileListener, which write the image path, save the settings, or just close.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.AppSettings;
import com.fenvonor.app.LicenseInfo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SignatureProfileDialog extends Dialog {
    
    /**
     * Parallel arrays used by BrowseImageListener as the file dialog filter: entry i of the names
     * labels entry i of the extensions, so both must keep the same length and order.
     */
    static final String[] FILTER_NAMES = { "Portable Network Graphic Files (*.png)" };
    static final String[] FILTER_EXTENSIONS = { "*.png" };

    public SignatureProfileDialog (Shell parent) {
	this (parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
    }

    public SignatureProfileDialog (Shell parent, int style) {
	super (parent, style);
	setText(AppSettings.getInstance().getProductName() + " - Signature Profile");
    }

    public void open () {
	Shell parent = getParent();
        Shell shell = new Shell(parent, getStyle());
        shell.setText(getText());
        createContents(shell);
        shell.pack();
	
        Rectangle parentBounds = parent.getBounds();
	Rectangle shellBounds = shell.getBounds();
	// Centers the dialog over the parent: a parent 1000 high at y 50 and a shell 300 high give y =
	// 350 + 50 = 400.
	int x = ((parentBounds.width - shellBounds.width) / 2) + parentBounds.x;
	int y = ((parentBounds.height - shellBounds.height)/ 2) + parentBounds.y;
	shell.setLocation(new Point(x, y));

	shell.open ();
	Display display = parent.getDisplay ();
	while (!shell.isDisposed ()) {
	    // Runs until Save or Cancel closes the shell.
	    if (!display.readAndDispatch ()) display.sleep ();
	}
    }
    
    private void createContents(Shell shell) {
	AppSettings settings = AppSettings.getInstance();
	// Loaded before any field is filled, so each text starts with the stored value.
	settings.load();
	
	// Checked once when the dialog is built; a license change while it is open is not picked up.
	boolean licensed = LicenseInfo.getInstance().isLicensed();
	
	RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
	rowLayout.fill = true;
	shell.setLayout(rowLayout);

	Group attributesGroup = new Group(shell, SWT.NONE);
	attributesGroup.setText("Signature Attributes");
	GridLayout glAttributes = new GridLayout();
	// Two columns hold a right-aligned label and its text field on each row.
	glAttributes.numColumns = 2;
	attributesGroup.setLayout(glAttributes);

        Label locLabel = new Label(attributesGroup, SWT.NONE);
        locLabel.setText("Location:");
	GC gc = new GC(locLabel);
	int widthAvgChar = gc.getFontMetrics().getAverageCharWidth();
	// Widths scale with the label font's average character width: at 8 pixels a button is 96
	// pixels wide and the image field 280.
	int buttonMinWidth = 12 * widthAvgChar;
	gc.dispose();
	GridData gdLocLabel = new GridData();
	gdLocLabel.horizontalAlignment = SWT.END;
	locLabel.setLayoutData(gdLocLabel);

	Text locText = new Text(attributesGroup, SWT.BORDER);
	locText.setText(AppSettings.getInstance().getLocation());
	GridData gdLocText = new GridData();
	gdLocText.horizontalAlignment = GridData.FILL;
	gdLocText.grabExcessHorizontalSpace = true;
	locText.setLayoutData(gdLocText);

        Label reasonLabel = new Label(attributesGroup, SWT.NONE);
        reasonLabel.setText("Reason:");
	GridData gdReasonLabel = new GridData();
	gdReasonLabel.horizontalAlignment = SWT.END;
	reasonLabel.setLayoutData(gdReasonLabel);
	
	Text reasonText = new Text(attributesGroup, SWT.BORDER);
	reasonText.setText(AppSettings.getInstance().getReason());
	GridData gdReasonText = new GridData();
	gdReasonText.horizontalAlignment = GridData.FILL;
	reasonText.setLayoutData(gdReasonText);
	
	// Without a license, the location and reason fields stay visible and keep their loaded values
	// but cannot be edited; Save still writes those values back.
	if (!licensed) {
	    locLabel.setToolTipText("Requires a valid license.");
	    locText.setEnabled(false);
	    locText.setToolTipText("Requires a valid license.");
	    
	    reasonLabel.setToolTipText("Requires a valid license.");
	    reasonText.setEnabled(false);
	    reasonText.setToolTipText("Requires a valid license.");
	}

        Label contactLabel = new Label(attributesGroup, SWT.NONE);
        contactLabel.setText("Contact:");
	GridData gdContactLabel = new GridData();
	gdContactLabel.horizontalAlignment = SWT.END;
	contactLabel.setLayoutData(gdContactLabel);
	
	Text contactText = new Text(attributesGroup, SWT.BORDER);
	contactText.setText(AppSettings.getInstance().getContact());
	GridData gdContactText = new GridData();
	gdContactText.horizontalAlignment = GridData.FILL;
	contactText.setLayoutData(gdContactText);
	

	Group sigGroup = new Group(shell, SWT.NONE);
	sigGroup.setText("Signature Appearance");
	GridLayout glSig = new GridLayout();
	// Four columns give three rows. The first holds the rectangle label and text, then the page
	// label and text. The second holds the image label, the image text spanning two columns and
	// Browse. The third holds the template label and the template text spanning three.
	glSig.numColumns = 4;
	sigGroup.setLayout(glSig);
	
        Label rectLabel = new Label(sigGroup, SWT.NONE);
        rectLabel.setText("Rectangle:");
	GridData gdRectLabel = new GridData();
	gdRectLabel.horizontalAlignment = SWT.END;
	rectLabel.setLayoutData(gdRectLabel);
	
	Text rectText = new Text(sigGroup, SWT.BORDER);
	rectText.setText(AppSettings.getInstance().getRectangle());
	GridData gdRectText = new GridData();
	gdRectText.horizontalAlignment = GridData.FILL;
	gdRectText.grabExcessHorizontalSpace = true;
	rectText.setLayoutData(gdRectText);
	
        Label pageLabel = new Label(sigGroup, SWT.NONE);
        pageLabel.setText("Page:");

	Text pageText = new Text(sigGroup, SWT.BORDER);
	pageText.setText(AppSettings.getInstance().getPage());
	GridData gdPageText = new GridData();
	// The page field is held to 10 pixels wide by this hint.
	gdPageText.widthHint = 10;
	pageText.setLayoutData(gdPageText);

        Label imageLabel = new Label(sigGroup, SWT.NONE);
        imageLabel.setText("Image:");
	GridData gdImageLabel = new GridData();
	gdImageLabel.horizontalAlignment = SWT.END;
	imageLabel.setLayoutData(gdImageLabel);
	
	Text imageText = new Text(sigGroup, SWT.BORDER);
	imageText.setText(AppSettings.getInstance().getImagePath());
	GridData gdImageText = new GridData();
	gdImageText.horizontalSpan = 2;
	gdImageText.widthHint = (35 * widthAvgChar);
	gdImageText.grabExcessHorizontalSpace = true;
	imageText.setLayoutData(gdImageText);
	
	Button browseBtn = new Button(sigGroup, SWT.PUSH);
	browseBtn.setText("Browse");
	GridData gdBrowseBtn = new GridData();
	gdBrowseBtn.widthHint = buttonMinWidth;
	browseBtn.setLayoutData(gdBrowseBtn);
	browseBtn.addSelectionListener(new BrowseImageListener(this, imageText));
        
        Label templateLabel = new Label(sigGroup, SWT.NONE);
        templateLabel.setText("Template:");
	GridData gdTemplateLabel = new GridData();
	gdTemplateLabel.horizontalAlignment = SWT.END;
	// Top alignment keeps the label level with the first line of the multi-line template box
	// rather than its middle.
	gdTemplateLabel.verticalAlignment = SWT.TOP;
	templateLabel.setLayoutData(gdTemplateLabel);
	
    	Text templateText = new Text(sigGroup, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
	templateText.setText(AppSettings.getInstance().getTemplate());
	GridData gdTemplateText = new GridData();
	gdTemplateText.horizontalAlignment = GridData.FILL;
	// Fixed 70-pixel height; longer templates wrap and scroll vertically inside the box.
	gdTemplateText.heightHint = 70;
	gdTemplateText.horizontalSpan = 3;
	gdTemplateText.grabExcessVerticalSpace = true;
	templateText.setLayoutData(gdTemplateText);

	// button bar
	Composite buttonBar = new Composite(shell, SWT.NONE);
	GridLayout glButtonBar = new GridLayout();
	glButtonBar.numColumns = 2;
	glButtonBar.makeColumnsEqualWidth = true;
	buttonBar.setLayout(glButtonBar);

	// save button
	Button saveBtn = new Button(buttonBar, SWT.PUSH);
	saveBtn.setText("Save");
	GridData gdSaveBtn = new GridData();
	gdSaveBtn.widthHint = buttonMinWidth;
	gdSaveBtn.grabExcessHorizontalSpace = true;
	gdSaveBtn.horizontalAlignment = SWT.END;
	saveBtn.setLayoutData(gdSaveBtn);
	// The argument order must match SaveProfileListener's constructor: rectangle, image, template,
	// then page.
	saveBtn.addSelectionListener(new SaveProfileListener(this,
	    locText, reasonText, contactText, rectText, imageText,
	    templateText, pageText, shell));

	// cancel button
	Button cancelBtn = new Button(buttonBar, SWT.PUSH);
	cancelBtn.setText("Cancel");
	GridData gdCancelBtn = new GridData();
	gdCancelBtn.widthHint = buttonMinWidth;
	cancelBtn.setLayoutData(gdCancelBtn);
	cancelBtn.addSelectionListener(new CancelProfileListener(this, shell));
	
	shell.setDefaultButton(saveBtn);
    }
}
