/*
 * Opens one main window for the whole class on a reset home folder and checks its store combo, its
 * response to activation, Reset and Browse..., and the Profile and About dialogs, which are opened
 * by calling their actions directly. The window and shell are static and shared, so settings and
 * field values that one test leaves behind reach later tests, and each test sets up what it
 * checks. Dialog handlers are handed to Gui.onShell before the action that opens the dialog.
 */
package com.fenvonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvonor.Gui;

import java.io.File;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main window's controls, and the Profile and About dialogs as the application menu opens them.
 */
public class MainWindowTest {

	static MyDWFSigner window;
	static Shell main;

	@BeforeClass
	public static void openWindow() {
		Gui.resetHome();
		window = Gui.openMainWindow();
		main = window.getShell();
	}

	@AfterClass
	public static void closeWindow() {
		window.close();
	}

	/**
	 * Takes the first CLabel in the shell as the status line; an empty string means no message is
	 * shown.
	 */
	static String status() {
		return Gui.all(main, CLabel.class).get(0).getText();
	}

	@Test
	public void storeComboClearsTheAliasOnlyForAnotherStore() {
		Gui.chooseStore(main, 1);
		AppSettings.getInstance().setAlias("mine");
		// Activate is sent so the window picks up the alias changed in AppSettings, as after a
		// dialog closes; choosing index 1 again then keeps that alias because the store did not
		// change.
		main.notifyListeners(SWT.Activate, null);
		Gui.chooseStore(main, 1);
		assertEquals("mine", AppSettings.getInstance().getAlias());
		assertTrue(Gui.button(main, "Display").getEnabled());

		// Index 0 is another store, so the alias is cleared and the new store type is saved, as
		// the reload shows; with no alias, Display and Browse... are disabled.
		Gui.chooseStore(main, 0);
		assertEquals("", AppSettings.getInstance().getAlias());
		AppSettings.getInstance().load();
		assertEquals("PKCS11 SECURITY DEVICE", AppSettings.getInstance().getStoreType());
		assertFalse(Gui.button(main, "Display").getEnabled());
		assertFalse(Gui.button(main, "Browse...").getEnabled());
		assertEquals("Please configure a certificate.", status());
	}

	@Test
	public void activationFollowsTheAliasADialogChanged() {
		AppSettings.getInstance().setAlias("card");
		main.notifyListeners(SWT.Activate, null);
		assertTrue(Gui.shows(main, "card"));
		assertTrue(Gui.button(main, "Display").getEnabled());
		assertTrue(Gui.button(main, "Browse...").getEnabled());
		assertEquals("", status());

		AppSettings.getInstance().setAlias("");
		main.notifyListeners(SWT.Activate, null);
		assertFalse(Gui.button(main, "Display").getEnabled());
		assertFalse(Gui.button(main, "Browse...").getEnabled());
		assertEquals("Please configure a certificate.", status());
	}

	@Test
	public void resetClearsTheDocumentFields() {
		List<Text> fields = Gui.all(main, Text.class);
		// Text 0 and Text 1 hold the input and output paths, and the buttons are enabled by hand
		// so that Reset has something to disable.
		fields.get(0).setText("/docs/plan.dwfx");
		fields.get(1).setText("/docs/plan-signed.dwfx");
		for (Button b : Gui.buttons(main, "View"))
			b.setEnabled(true);
		Gui.button(main, "Folder...").setEnabled(true);
		Gui.button(main, "Sign").setEnabled(true);
		Gui.click(Gui.button(main, "Reset"));
		assertEquals("", fields.get(0).getText());
		assertEquals("", fields.get(1).getText());
		for (Button b : Gui.buttons(main, "View"))
			assertFalse(b.getEnabled());
		assertFalse(Gui.button(main, "Folder...").getEnabled());
		assertFalse(Gui.button(main, "Sign").getEnabled());
	}

	@Test
	public void browseSuggestsASignedNameWhateverTheExtensionsCase() throws Exception {
		// The upper-case name PLAN.DWFX checks that the extension is matched in any case: the base
		// name PLAN is kept and -signed.dwfx is added, giving PLAN-signed.dwfx in the same folder.
		File doc = new File(Gui.HOME, "PLAN.DWFX");
		doc.createNewFile();
		// the file chooser is the system's own: the path is pasted into it as a person would
		new Clipboard(main.getDisplay()).setContents(new Object[] { doc.getPath() },
				new Transfer[] { TextTransfer.getInstance() });
		// Started before the click and not waited for; the pauses let the native dialog open, then
		// Ctrl+L, Ctrl+V and Return enter the path from the clipboard.
		new ProcessBuilder("sh", "-c", "sleep 2; xdotool key ctrl+l; sleep 1; xdotool key ctrl+v; sleep 1; xdotool key Return")
				.start();
		Gui.click(Gui.button(main, "Browse..."));
		assertEquals(doc.getPath(), Gui.all(main, Text.class).get(0).getText());
		assertEquals(new File(Gui.HOME, "PLAN-signed.dwfx").getPath(), Gui.all(main, Text.class).get(1).getText());
	}

	/** Fills the profile dialog, with location and reason disabled while unlicensed, and presses a button. */
	static void profile(String button, String value) {
		Gui.onShell("Signature Profile", dialog -> {
			List<Text> fields = Gui.all(dialog, Text.class);
			assertFalse(fields.get(0).getEnabled());
			assertFalse(fields.get(1).getEnabled());
			assertEquals("Requires a valid license.", fields.get(0).getToolTipText());
			// Every field gets the value, the disabled location and reason fields too, and the
			// Save test expects those values back.
			for (Text field : fields)
				field.setText(value);
			Gui.click(Gui.button(dialog, button));
		});
		new ProfileAction(window).widgetSelected(null);
	}

	@Test
	public void profileSaveStoresEveryFieldAndCancelNone() {
		// After Cancel with 2, a reload still gives 1, so Cancel wrote nothing.
		profile("Save", "1");
		AppSettings settings = AppSettings.getInstance();
		settings.load();
		String[] saved = { settings.getLocation(), settings.getReason(), settings.getContact(),
				settings.getRectangle(), settings.getPage(), settings.getImagePath(), settings.getTemplate() };
		for (String value : saved)
			assertEquals("1", value);
		profile("Cancel", "2");
		settings.load();
		assertEquals("1", settings.getContact());
		assertEquals("1", settings.getTemplate());
	}

	@Test
	public void aboutShowsTheSplashImage() {
		boolean[] image = new boolean[1];
		Gui.onShell("MyDWFSigner - About", about -> {
			image[0] = Gui.all(about, Label.class).get(0).getImage() != null;
			about.close();
		});
		new AboutAction(window).widgetSelected(null);
		assertTrue(image[0]);
	}
}
