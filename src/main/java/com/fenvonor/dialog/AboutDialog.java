/*
 * Shows a modal window holding only the image built by SplashImages.createSplash, centred over the
 * parent shell. The constructor takes the title from the product name. open builds the contents,
 * packs and centres the shell, then runs its own event loop, so the call returns only once the
 * window has been disposed, which also frees the image.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.AppSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AboutDialog extends Dialog {
  
  public AboutDialog (Shell parent) {
    // The default style gives a titled, closable window that blocks input to its parent while it
    // is open.
    this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
  }

  public AboutDialog (Shell parent, int style) {
    super (parent, style);
    setText(AppSettings.getInstance().getProductName() + " - About");
  }
  
  public void open() {
    Shell parent = getParent();
    final Shell shell = new Shell(parent, getStyle());
    shell.setText(getText());
    createContents(shell);
    shell.pack();
    
    Rectangle parentLocation = parent.getBounds();
    Rectangle dialogLocation = shell.getBounds();
    // Centres the window on the parent: with a parent at x 100 that is 800 wide and a packed width
    // of 400, x is (800 - 400) / 2 + 100 = 300.
    int x = ((parentLocation.width - dialogLocation.width) / 2) + parentLocation.x;
    int y = ((parentLocation.height - dialogLocation.height) / 2) + parentLocation.y;
    shell.setLocation(new Point(x, y));

    shell.open();
    Display display = parent.getDisplay();
    while (!shell.isDisposed())
      if (!display.readAndDispatch()) {
        display.sleep();
      }
  }

  private void createContents (final Shell shell) {
    AppSettings.getInstance().load();
    RowLayout shellLayout = new RowLayout(SWT.VERTICAL);
    shellLayout.marginBottom = 0;
    shellLayout.marginLeft = 0;
    shellLayout.marginRight = 0;
    shellLayout.fill = true;
    shell.setLayout(shellLayout);
  
    // The image is drawn afresh each time the dialog opens, and freed when it closes.
    Image logo = SplashImages.createSplash(shell.getDisplay());
    (new Label(shell, SWT.NONE)).setImage(logo);
    shell.addDisposeListener(e -> logo.dispose());
  }
}
