/*
 * Runs against a SoftHSM token with settings naming the token, its module, the alias card key and
 * the engine setting. Cancel in the PIN dialog gives a User canceled... error box through Change,
 * even with a remembered PIN, and a KeyStore instantiation failed status through Display. After an
 * unload and settings without a PIN, OK with 0000 opens the certificate detail. The PIN is then
 * held in AppSettings but not written to the settings file.
 */
package com.fenvonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvonor.Gui;
import com.fenvonor.SoftHsm;
import com.fenvonor.keystore.Pkcs11KeyStore;

import java.nio.file.Files;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * With the PKCS#11 engine setting on, the PIN dialog asks for the card's PIN.
 */
public class Pkcs11PinTest {

	@Test
	public void pinDialogCancelFailsTheLoginAndOkLogsIn() throws Exception {
		SoftHsm.cardToken();
		String settings = "storeType=PKCS11 SECURITY DEVICE\npkcs11Name=Token\npkcs11Module="
				+ SoftHsm.MODULE + "\nalias=card key\nusePkcs11Engine=true\n";
		// a remembered PIN does not outlast Cancel
		Gui.writeSettings(settings + "rememberPin=true\npin=0000\n");
		MyDWFSigner window = Gui.openMainWindow();
		Shell main = window.getShell();
		try {
			String[] subject = new String[1];
			String[] error = new String[1];
			Gui.onShell("PIN Entry", pin -> Gui.click(Gui.button(pin, "Cancel")));
			Gui.onShell("MyDWFSigner", box -> {
				error[0] = Gui.all(box, Label.class).stream().map(Label::getText).reduce("", String::concat);
				box.close();
			});
			Gui.onShell("Certificate Configuration", dialog -> Gui.click(Gui.button(dialog, "Cancel")));
			Gui.click(Gui.button(main, "Change"));
			assertTrue(error[0], error[0].contains("User canceled..."));
			// Display asks again; after Cancel nothing opens and the failure goes to the status line
			Gui.onShell("PIN Entry", pin -> Gui.click(Gui.button(pin, "Cancel")));
			Gui.click(Gui.button(main, "Display"));
			assertTrue(Gui.shows(main, "KeyStore instantiation failed"));

			// Unloading makes the next Display load the key store again, so the PIN dialog is
			// shown once more.
			Pkcs11KeyStore.getInstance().unload();
			Gui.writeSettings(settings);
			Gui.onShell("PIN Entry", pin -> {
				Gui.all(pin, Text.class).get(0).setText("0000");
				Gui.click(Gui.button(pin, "OK"));
			});
			Gui.onShell("Certificate Detail", detail -> {
				// Kept as a string so that a false from shows() can be told apart from null, which
				// would mean the detail window never opened.
				subject[0] = String.valueOf(Gui.shows(detail, "CN=card key, O=Test"));
				Gui.click(Gui.button(detail, "OK"));
			});
			Gui.click(Gui.button(main, "Display"));
			assertEquals("true", subject[0]);
			assertEquals("0000", AppSettings.getInstance().getPin());
			assertFalse(Files.readString(Gui.SETTINGS.toPath()).contains("pin"));
		} finally {
			window.close();
		}
	}
}
