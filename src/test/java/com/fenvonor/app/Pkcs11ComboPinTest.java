/*
 * Starts from a SoftHSM token with only usePkcs11Engine set and picks PKCS11 in the store combo.
 * Entering the module path in the configuration dialog then lists the token's single alias, once
 * 0000 has been typed into the PIN dialog. Any MyDWFSigner message box is closed so that it cannot
 * hold up the run.
 */
package com.fenvonor.app;

import static org.junit.Assert.assertArrayEquals;

import com.fenvonor.Gui;
import com.fenvonor.SoftHsm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * PKCS11 chosen in the store combo during a session: configuring the device asks for its PIN.
 */
public class Pkcs11ComboPinTest {

	@Test
	public void pinDialogOpensForADeviceChosenInTheCombo() throws Exception {
		SoftHsm.cardToken();
		Gui.writeSettings("usePkcs11Engine=true\n");
		MyDWFSigner window = Gui.openMainWindow();
		Shell main = window.getShell();
		try {
			Gui.chooseStore(main, 0);
			String[][] aliases = new String[1][];
			Gui.onShell("PIN Entry", pin -> {
				Gui.all(pin, Text.class).get(0).setText("0000");
				Gui.click(Gui.button(pin, "OK"));
			});
			Gui.onShell("MyDWFSigner", Shell::close);
			Gui.onShell("Certificate Configuration", dialog -> {
				Text module = Gui.all(dialog, Text.class).get(1);
				module.setText(SoftHsm.MODULE);
				// setText raises no focus event, so FocusOut is sent to make the dialog act on the
				// new module path.
				module.notifyListeners(SWT.FocusOut, null);
				aliases[0] = Gui.all(dialog, Combo.class).get(0).getItems();
				Gui.click(Gui.button(dialog, "Cancel"));
			});
			Gui.click(Gui.button(main, "Change"));
			assertArrayEquals(new String[] { "card key" }, aliases[0]);
		} finally {
			window.close();
		}
	}
}
