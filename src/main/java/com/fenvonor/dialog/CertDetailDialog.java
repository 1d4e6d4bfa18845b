/*
 * Shows the issuer, subject, serial number and validity period of one certificate in a modal
 * window. The caller must pass a CertificateInfo to setCertificate before calling open, because
 * createContents reads every field from it. open builds a two-column grid of captions and
 * bordered, wrapping value labels, centres the window on its parent, and blocks in a local event
 * loop until OK or the window frame closes it.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.CertificateInfo;
import com.fenvonor.app.AppSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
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

public class CertDetailDialog extends Dialog {
  /**
   * Stays null until setCertificate is called; opening the dialog before that throws a
   * NullPointerException at the first getAlias call.
   */
  private CertificateInfo certificate = null;
  
  public CertDetailDialog (Shell parent) {
    this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
  }

  public CertDetailDialog (Shell parent, int style) {
    super (parent, style);
    setText(AppSettings.getInstance().getProductName() + " - Certificate Detail");
  }
  
  public void open() {
    Shell parent = getParent();
    final Shell shell = new Shell(parent, getStyle());
    shell.setText(getText());
    createContents(shell);
    shell.pack();
    
    Rectangle parentLocation = parent.getBounds();
    Rectangle dialogLocation = shell.getBounds();
    int x = ((parentLocation.width - dialogLocation.width) / 2) + parentLocation.x;
    int y = ((parentLocation.height - dialogLocation.height) / 2) + parentLocation.y;
    // Centring uses the packed size, which already includes the extra height of any value labels
    // that wrapped.
    shell.setLocation(new Point(x, y));

    shell.open();
    Display display = parent.getDisplay();
    while (!shell.isDisposed())
      if (!display.readAndDispatch())
        display.sleep();
  }

  private void createContents (final Shell shell) {
    RowLayout shellLayout = new RowLayout(SWT.VERTICAL);
    shellLayout.fill = true;
    shell.setLayout(shellLayout);
 
    Group mainGroup = new Group(shell, SWT.NONE);
    String alias = certificate.getAlias();
    // The alias becomes the group caption, so it gets no row of its own.
    mainGroup.setText(alias);
    GC gc = new GC(mainGroup);
    FontMetrics fm = gc.getFontMetrics();
    int aveCharWidth = fm.getAverageCharWidth();
    int labelWidth = 12 * aveCharWidth;
    // Widths follow the group's font: at an average character width of 7 pixels the OK button gets
    // 84 and each value label 560, beyond which the text wraps onto more lines.
    int dataWidth = 80 * aveCharWidth;
    gc.dispose();
    GridLayout mainGrid = new GridLayout();
    mainGrid.numColumns = 2;
    // Widgets fill the two columns in creation order, so each caption must be created directly
    // before its value label.
    mainGroup.setLayout(mainGrid);
    Label issuerLabel = new Label(mainGroup, SWT.NONE);
    issuerLabel.setText("Issuer:");
    GridData slabLayout = new GridData();
    // Top alignment keeps the caption level with the first line when its value wraps onto several
    // lines; the serial and date rows keep the default alignment.
    slabLayout.verticalAlignment = SWT.TOP;
    slabLayout.horizontalAlignment = GridData.END;
    issuerLabel.setLayoutData(slabLayout);
    Label issuerText = new Label(mainGroup, SWT.WRAP | SWT.BORDER);
    issuerText.setText(certificate.getIssuer());
    GridData issuerLayout = new GridData();
    issuerLayout.widthHint = dataWidth;
    issuerText.setLayoutData(issuerLayout);
    Label subjectLabel = new Label(mainGroup, SWT.NONE);
    subjectLabel.setText("Subject:");
    GridData sublabLayout = new GridData();
    sublabLayout.verticalAlignment = SWT.TOP;
    sublabLayout.horizontalAlignment = GridData.END;
    subjectLabel.setLayoutData(sublabLayout);
    Label subjectText = new Label(mainGroup, SWT.WRAP | SWT.BORDER);
    subjectText.setText(certificate.getSubject());
    GridData subjectLayout = new GridData();
    subjectLayout.widthHint = dataWidth;
    subjectText.setLayoutData(subjectLayout);
    Label serialLabel = new Label(mainGroup, SWT.NONE);
    serialLabel.setText("Serial Number:");
    GridData serLabelLayout = new GridData();
    serLabelLayout.horizontalAlignment = GridData.END;
    serialLabel.setLayoutData(serLabelLayout);
    Label serialText = new Label(mainGroup, SWT.WRAP | SWT.BORDER);
    serialText.setText(certificate.getSerialNumber());
    GridData serialLayout = new GridData();
    serialLayout.widthHint = dataWidth;
    serialText.setLayoutData(serialLayout);
    Label sinceLabel = new Label(mainGroup, SWT.NONE);
    sinceLabel.setText("Valid Since:");
    GridData sinceLabelLayout = new GridData();
    sinceLabelLayout.horizontalAlignment = GridData.END;
    sinceLabel.setLayoutData(sinceLabelLayout);
    Label sinceText = new Label(mainGroup, SWT.WRAP | SWT.BORDER);
    sinceText.setText(certificate.getValidSince());
    GridData sinceLayout = new GridData();
    sinceLayout.widthHint = dataWidth;
    sinceText.setLayoutData(sinceLayout);
    Label untilLabel = new Label(mainGroup, SWT.NONE);
    untilLabel.setText("Valid Until:");
    GridData untilLabelLayout = new GridData();
    untilLabelLayout.horizontalAlignment = GridData.END;
    untilLabel.setLayoutData(untilLabelLayout);
    Label untilText = new Label(mainGroup, SWT.WRAP | SWT.BORDER);
    untilText.setText(certificate.getValidUntil());
    GridData untilLayout = new GridData();
    untilLayout.widthHint = dataWidth;
    untilText.setLayoutData(untilLayout);
    Composite buttonGroup = new Composite(shell, SWT.NONE);
    GridLayout buttonGroupGrid = new GridLayout();
    // A separate one-column composite centres the single OK button below the group.
    buttonGroupGrid.numColumns = 1;
    buttonGroup.setLayout(buttonGroupGrid);

    Button ok = new Button(buttonGroup, SWT.PUSH);
    ok.setText("OK");
    GridData okLayout = new GridData();
    okLayout.widthHint = labelWidth;
    okLayout.grabExcessHorizontalSpace = true;
    okLayout.horizontalAlignment = GridData.CENTER;
    ok.setLayoutData(okLayout);
    // OK only closes the shell, which ends the event loop in open; through setDefaultButton, Enter
    // triggers it as well.
    ok.addSelectionListener(new CertDetailOkListener (this, shell));
    shell.setDefaultButton(ok);
  }
  
  /**
   * Must be called before open; the object is held by reference and is read only when the contents
   * are built.
   */
  public void setCertificate (CertificateInfo certificate) {
    this.certificate = certificate;
  }

}
