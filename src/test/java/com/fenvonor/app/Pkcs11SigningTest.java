/*
 * Chooses the PKCS11 store in the combo, configures a SoftHSM token through the certificate
 * dialog, then signs a DWFx in the same run and checks the signer. The handler enters the module
 * path, checks the default token name, reads the aliases, checks that Display with no alias opens
 * nothing, selects the first alias, sets the certificate folder and saves. The test then checks
 * each saved setting.
 */
package com.fenvonor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fenvonor.Gui;
import com.fenvonor.Packages;
import com.fenvonor.SoftHsm;

import java.io.File;
import java.security.cert.X509Certificate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * A PKCS#11 device, configured in its dialog, signs a DWFx in the same run.
 */
public class Pkcs11SigningTest {

	@Test
	public void deviceConfiguredInTheDialogSigns() throws Exception {
		SoftHsm.cardToken();
		MyDWFSigner window = Gui.openMainWindow();
		Shell main = window.getShell();
		try {
			Gui.chooseStore(main, 0);
			String[][] aliases = new String[1][];
			Gui.onShell("Certificate Configuration", dialog -> {
				Text module = Gui.all(dialog, Text.class).get(1);
				module.setText(SoftHsm.MODULE);
				// setText raises no focus event, so FocusOut is sent to have the dialog act on the
				// new module path before its aliases are read.
				module.notifyListeners(SWT.FocusOut, null);
				assertEquals("Default Card", Gui.all(dialog, Text.class).get(0).getText());
				Combo alias = Gui.all(dialog, Combo.class).get(0);
				aliases[0] = alias.getItems();
				// with no alias selected yet, Display opens nothing (an error box would be closed)
				Gui.onShell("MyDWFSigner", Shell::close);
				alias.deselectAll();
				Gui.click(Gui.button(dialog, "Display"));
				alias.select(0);
				// Text 2 is the certificate folder; the home folder put here is expected back as
				// certStorePath.
				Gui.all(dialog, Text.class).get(2).setText(Gui.HOME.getPath());
				Gui.click(Gui.button(dialog, "Save"));
			});
			Gui.click(Gui.button(main, "Change"));
			assertArrayEquals(new String[] { "card key" }, aliases[0]);
			AppSettings settings = AppSettings.getInstance();
			assertEquals("card key", settings.getAlias());
			assertEquals("Default Card", settings.getPkcs11Name());
			assertEquals(SoftHsm.MODULE, settings.getPkcs11Module());
			assertEquals(Gui.HOME.getPath(), settings.getCertStorePath());

			// The size argument 1000 is far below the 1100000 used for the document that
			// Pkcs12SigningTest expects to be refused.
			File doc = Packages.dwfx(new File(Gui.HOME, "plan.dwfx"), 1000);
			assertEquals("Document signed", Gui.sign(main, doc));
			X509Certificate cert = Packages.verify(new File(Gui.HOME, "plan-signed.dwfx"));
			assertEquals("CN=card key,O=Test", cert.getSubjectX500Principal().getName());
		} finally {
			window.close();
		}
	}
}
