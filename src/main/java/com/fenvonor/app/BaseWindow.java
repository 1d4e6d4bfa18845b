/*
 * Shared setup for the application's windows. setupWindow loads settings and records whether the
 * product is licensed. It then shows a splash screen and waits in its own event loop until
 * SplashCloser closes it. After that it hooks the system menu, sets the shell title and icon, and
 * hands the shell to the PKCS#11 key store when that store is chosen. The action classes use the
 * public status line manager and the licensed flag.
 */
package com.fenvonor.app;

import com.fenvonor.dialog.SplashImages;
import com.fenvonor.keystore.Pkcs11KeyStore;

import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**************************************************************************************************
 * A base window class from which the other windows in the application
 * are derived
 **************************************************************************************************/
public abstract class BaseWindow extends ApplicationWindow {

	protected final String osName = System.getProperty("os.name");

	/**
	 * Set by setupWindow from the registration or activation state; SignAction reads it to decide
	 * whether the file size limit applies.
	 */
	protected boolean licensed;

	public BaseWindow(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Public, so the actions of this package can set the window's status message.
	 */
	@Override
	public StatusLineManager getStatusLineManager() {
		return super.getStatusLineManager();
	}

	/**
	 * Linear search by SWT item ID; returns null when no item in the menu has that ID.
	 */
	protected static MenuItem findMenuItem(Menu aMenu, int aID) {
		MenuItem[] items = aMenu.getItems();
		for (int i = 0, n = items.length; i < n; i++) {
			MenuItem item = items[i];
			if (item.getID() == aID)
				return item;
		}
		return null;
	}

	protected void setupWindow(Composite parent) {

		AppSettings.getInstance().load();

		licensed = LicenseInfo.getInstance().isRegistered() || LicenseInfo.getInstance().isActivated();

		// On Mac OS X, disposing the content composite ends the whole process.
		if (osName.startsWith("Mac OS X"))
			parent.addDisposeListener(new ExitOnDispose(this));

		// Show splash screen until the progress bar completes
		Display display = Display.getCurrent();
		Image splash = SplashImages.createSplash(display);
		final int max = 10;
		final Shell dialog = new Shell(SWT.ON_TOP);
		final ProgressBar progressBar = new ProgressBar(dialog, SWT.NONE);
		progressBar.setMaximum(max);
		Label imageLabel = new Label(dialog, SWT.NULL);
		imageLabel.setImage(splash);
		dialog.setLayout(new FormLayout());
		FormData imageLayout = new FormData();
		imageLayout.right = new FormAttachment(100, 0);
		imageLayout.bottom = new FormAttachment(100, 0);
		imageLabel.setLayoutData(imageLayout);
		FormData progressLayout = new FormData();
		progressLayout.left = new FormAttachment(0, 5);
		progressLayout.right = new FormAttachment(100, -5);
		// The progress bar keeps 5-pixel side margins and sits 35 pixels above the bottom edge.
		progressLayout.bottom = new FormAttachment(100, -35);
		progressBar.setLayoutData(progressLayout);
		dialog.pack();
		Rectangle splashRect = dialog.getBounds();
		Rectangle displayRect = display.getBounds();
		// Centres the splash: a 400x300 splash on a 1920x1080 display goes to (760, 390).
		int x = (displayRect.width - splashRect.width) / 2;
		int y = (displayRect.height - splashRect.height) / 2;
		dialog.setLocation(x, y);
		dialog.open();

		// Runs once the loop below dispatches it; closing the dialog is what ends that loop.
		display.asyncExec(new SplashCloser(this, progressBar, dialog, splash));

		while (!dialog.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		// Hook the Profile and About items of the system menu
		Menu menu = display.getSystemMenu();
		// getSystemMenu returns null on platforms without an application menu, so these hooks
		// apply only where one exists.
		if (menu != null) {
			MenuItem item = findMenuItem(menu, SWT.ID_PREFERENCES);
			item.setText("Profile");
			item.addSelectionListener(new ProfileAction(this));
			item = findMenuItem(menu, SWT.ID_ABOUT);
			item.addSelectionListener(new AboutAction(this));
		}
		parent.getShell().setText(AppSettings.getInstance().getProductName());
		// The icon path comes from the product name, for example "MyDWFSigner" gives
		// "images/mydwfsigner.png".
		Image image = new Image(null,
				"images/" + AppSettings.getInstance().getProductName().toLowerCase() + ".png");
		parent.getShell().setImage(image);
		loginIfPkcs11();
	}

	protected void loginIfPkcs11() {
		// Only the PKCS11 store type triggers the key store's shell setup; failures are reported
		// rather than thrown, so window setup continues.
		if (!AppSettings.getInstance().getStoreType().isEmpty()
				&& AppSettings.getInstance().getStoreType().equals("PKCS11 SECURITY DEVICE")) {
			try {
				Pkcs11KeyStore.getInstance().setShell(this.getShell());
			} catch (Exception ex) {
				ErrorReporter.getInstance().report(ex);
			}
		}
	}
}
