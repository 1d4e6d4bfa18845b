package com.fenvonor;

import com.fenvonor.app.MyDWFSigner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Test helpers: a clean home folder, widgets found by their text, and actions run when a shell
 * with a given title opens (a dialog's open() runs its own event loop).
 */
public final class Gui {

	public static final File HOME = new File(System.getProperty("user.home"));

	public static final File SETTINGS = new File(HOME, ".mydwfsigner/mydwfsigner.properties");

	/** Writes the settings file, as a person edits it by hand. */
	public static void writeSettings(String content) throws IOException {
		SETTINGS.getParentFile().mkdirs();
		Files.writeString(SETTINGS.toPath(), content);
	}

	/** The main window, made as main() makes it, but opened without blocking. */
	public static MyDWFSigner openMainWindow() {
		MyDWFSigner w = new MyDWFSigner() {
			{
				setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX);
				setBlockOnOpen(false);
				addStatusLine();
			}
		};
		w.open();
		return w;
	}

	/** Chooses a store in the main window's combo: 0 is PKCS11, 1 is PKCS12. */
	public static void chooseStore(Shell main, int index) {
		Combo store = all(main, Combo.class).get(0);
		store.select(index);
		store.notifyListeners(SWT.Selection, null);
	}

	/** Fills the document fields as Browse... does, presses Sign and returns the status line. */
	public static String sign(Shell main, File document) {
		all(main, Text.class).get(0).setText(document.getPath());
		all(main, Text.class).get(1).setText(document.getPath().replace(".dwfx", "-signed.dwfx"));
		click(button(main, "Sign"));
		return all(main, CLabel.class).get(0).getText();
	}

	public static void resetHome() {
		delete(HOME);
		HOME.mkdirs();
	}

	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	public static <T extends Control> List<T> all(Composite root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : root.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				found.addAll(all((Composite) child, type));
		}
		return found;
	}

	public static List<Button> buttons(Composite root, String text) {
		List<Button> found = new ArrayList<>();
		for (Button b : all(root, Button.class))
			if (b.getText().equals(text))
				found.add(b);
		return found;
	}

	public static Button button(Composite root, String text) {
		return buttons(root, text).get(0);
	}

	/** Whether a label, status line or text field of the root shows this text. */
	public static boolean shows(Composite root, String text) {
		for (Control c : all(root, Control.class))
			if (c instanceof Label && text.equals(((Label) c).getText())
					|| c instanceof CLabel && text.equals(((CLabel) c).getText())
					|| c instanceof Text && text.equals(((Text) c).getText()))
				return true;
		return false;
	}

	public static void click(Button button) {
		if ((button.getStyle() & SWT.CHECK) != 0)
			button.setSelection(!button.getSelection());
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Runs the action once a shell, other than the main window, whose title ends with the suffix is open. */
	public static void onShell(String titleSuffix, Consumer<Shell> action) {
		Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells())
					if (shell.isVisible() && !(shell.getData() instanceof MyDWFSigner) && shell.getText().endsWith(titleSuffix)) {
						action.accept(shell);
						return;
					}
				display.timerExec(100, this);
			}
		});
	}

	/** Runs the display's events until the condition holds or ten seconds pass. */
	public static void waitFor(java.util.function.BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				display.sleep();
	}
}
