/*
 * Writes PKCS#12 settings, password included, through AppSettings before any window exists. The
 * test then opens the main window and signs a DWFx with no dialog in between, so the stored
 * configuration alone must be enough to sign.
 */
package com.fenvonor.app;

import static org.junit.Assert.assertEquals;

import com.fenvonor.Gui;
import com.fenvonor.Packages;

import java.io.File;

import org.junit.Test;

/**
 * A PKCS#12 certificate saved with its password in an earlier run signs at once after a restart.
 */
public class Pkcs12RestartTest {

	@Test
	public void savedCertificateSignsRightAfterStart() throws Exception {
		Gui.resetHome();
		File store = new File(Gui.HOME, "signer.p12");
		Packages.keytool(store, "secret", "first");
		AppSettings settings = AppSettings.getInstance();
		settings.setProduct("MyDWFSigner");
		settings.setStoreType("PKCS12 KEYSTORE FILE");
		settings.setPkcs12File(store.getPath());
		settings.setPkcs12Password("secret");
		// Without this flag the password is not written to the file, as Pkcs12SigningTest shows.
		settings.setSavePassword(true);
		settings.setAlias("first");
		settings.save();
		MyDWFSigner window = Gui.openMainWindow();
		try {
			File doc = Packages.dwfx(new File(Gui.HOME, "plan.dwfx"), 1000);
			assertEquals("Document signed", Gui.sign(window.getShell(), doc));
			Packages.verify(new File(Gui.HOME, "plan-signed.dwfx"));
		} finally {
			window.close();
		}
	}
}
