/*
 * Checks that the Windows certificate store and the macOS keychain settings both list the aliases
 * of the PKCS#12 file named by stubs.pkcs12 and stubs.password, and save the alias chosen in the
 * configuration dialog. With the Windows store, the test also signs a DWFx. choose() drives the
 * dialog from Change and returns the listed aliases sorted, so the store's own order does not
 * matter.
 */
package com.fenvonor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fenvonor.Gui;
import com.fenvonor.Packages;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * The Windows certificate store and the macOS keychain, through the stand-in provider of stubs/.
 */
public class OsStoresTest {

	/** Opens the store's dialog with Change, notes the aliases listed and saves the chosen one. */
	static String[] choose(Shell main, String alias) {
		// A one-slot array lets the dialog handler pass the item list out of the lambda.
		String[][] listed = new String[1][];
		Gui.onShell("Certificate Configuration", dialog -> {
			Combo aliases = Gui.all(dialog, Combo.class).get(0);
			listed[0] = aliases.getItems();
			// with no alias selected, Display opens nothing (an error box would be closed)
			Gui.onShell("MyDWFSigner", Shell::close);
			aliases.deselectAll();
			Gui.click(Gui.button(dialog, "Display"));
			aliases.select(aliases.indexOf(alias));
			Gui.click(Gui.button(dialog, "Save"));
		});
		Gui.click(Gui.button(main, "Change"));
		Arrays.sort(listed[0]);
		return listed[0];
	}

	@Test
	public void bothStoresListAndSaveAliasesAndWindowsStoreSigns() throws Exception {
		Gui.resetHome();
		File p12 = new File(Gui.HOME, "os.p12");
		Packages.keytool(p12, "secret", "first");
		Packages.keytool(p12, "secret", "second");
		// The properties are set before the window opens, so they are in place whenever the store
		// is loaded.
		System.setProperty("stubs.pkcs12", p12.getPath());
		System.setProperty("stubs.password", "secret");
		Gui.writeSettings("storeType=WINDOWS CERTIFICATE STORE\n");
		MyDWFSigner window = Gui.openMainWindow();
		Shell main = window.getShell();
		try {
			assertArrayEquals(new String[] { "first", "second" }, choose(main, "second"));
			assertEquals("second", AppSettings.getInstance().getAlias());

			File doc = Packages.dwfx(new File(Gui.HOME, "plan.dwfx"), 1000);
			assertEquals("Document signed", Gui.sign(main, doc));
			X509Certificate cert = Packages.verify(new File(Gui.HOME, "plan-signed.dwfx"));
			assertEquals("CN=second,O=Test", cert.getSubjectX500Principal().getName());

			// The store type is changed and saved through AppSettings instead of the combo; the
			// second choose() must then write alias=first to the settings file.
			AppSettings.getInstance().setStoreType("APPLE KEYCHAIN STORE");
			AppSettings.getInstance().save();
			assertArrayEquals(new String[] { "first", "second" }, choose(main, "first"));
			assertEquals("first", AppSettings.getInstance().getAlias());
			assertEquals(true, Files.readString(Gui.SETTINGS.toPath()).contains("alias=first"));
		} finally {
			window.close();
		}
	}
}
