/*
 * Opens the main window on a fresh home folder and checks its first state: the two store choices
 * in order, the request for a certificate, Display and Browse... disabled, and the title. The
 * window is closed in finally even when an assertion fails.
 */
package com.fenvonor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvonor.Gui;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class MyDWFSignerTest {

	@Test
	public void startsWithStoreChoicesAndAsksForACertificate() {
		Gui.resetHome();
		MyDWFSigner w = Gui.openMainWindow();
		Shell shell = w.getShell();
		try {
			Combo store = Gui.all(shell, Combo.class).get(0);
			assertArrayEquals(new String[] { "PKCS11 SECURITY DEVICE", "PKCS12 KEYSTORE FILE" }, store.getItems());
			assertTrue(Gui.shows(shell, "Please configure a certificate."));
			assertFalse(Gui.button(shell, "Display").getEnabled());
			assertFalse(Gui.button(shell, "Browse...").getEnabled());
			assertTrue(shell.getText().equals("MyDWFSigner"));
		} finally {
			w.close();
		}
	}
}
