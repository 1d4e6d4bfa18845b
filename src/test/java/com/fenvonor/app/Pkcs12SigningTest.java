/*
 * Builds one PKCS#12 file with the aliases first and second, opens the main window once for the
 * class and chooses the PKCS12 store. Each test then calls configure(), which drives the
 * certificate dialog from Change, before it signs or checks. The window, store and settings are
 * shared, so each test configures what it needs instead of relying on test order.
 */
package com.fenvonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvonor.Gui;
import com.fenvonor.Packages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main job: a certificate from a PKCS#12 file, configured in its dialog, signs a DWFx.
 */
public class Pkcs12SigningTest {

	static MyDWFSigner window;
	static Shell main;
	/**
	 * The File is created when the class loads, before resetHome runs; keytool fills it only after
	 * the reset.
	 */
	static File store = new File(Gui.HOME, "signer.p12");

	@BeforeClass
	public static void openWindow() throws Exception {
		Gui.resetHome();
		Packages.keytool(store, "secret", "first");
		Packages.keytool(store, "secret", "second");
		window = Gui.openMainWindow();
		main = window.getShell();
		Gui.chooseStore(main, 1);
	}

	@AfterClass
	public static void closeWindow() {
		window.close();
	}

	/**
	 * Drives the PKCS12 dialog as a user would: file, password, leave the field, alias, Save; or
	 * Cancel when the alias is not listed. Returns the aliases listed.
	 */
	static String[] configure(String password, String alias, boolean savePassword) {
		String[][] listed = new String[1][];
		Gui.onShell("Certificate Configuration", dialog -> {
			Text file = Gui.all(dialog, Text.class).get(0);
			Text pass = Gui.all(dialog, Text.class).get(1);
			file.setText(store.getPath());
			pass.setText(password);
			// setText raises no focus event, so FocusOut is sent after the password; the alias
			// list is read right after.
			pass.notifyListeners(SWT.FocusOut, null);
			Combo aliases = Gui.all(dialog, Combo.class).get(0);
			listed[0] = aliases.getItems();
			// An alias that is not listed, as with the empty list a wrong password gives, leads to
			// Cancel, so nothing is saved.
			if (aliases.indexOf(alias) >= 0) {
				aliases.select(aliases.indexOf(alias));
				Gui.all(dialog, Button.class).stream().filter(b -> (b.getStyle() & SWT.CHECK) != 0).findFirst().get()
						.setSelection(savePassword);
				Gui.click(Gui.button(dialog, "Save"));
			} else {
				Gui.click(Gui.button(dialog, "Cancel"));
			}
		});
		Gui.click(Gui.button(main, "Change"));
		main.notifyListeners(SWT.Activate, null);
		return listed[0];
	}

	@Test
	public void configuredCertificateSignsAndAnotherAliasSignsNext() throws Exception {
		configure("secret", "first", true);
		AppSettings settings = AppSettings.getInstance();
		assertEquals("first", settings.getAlias());
		assertEquals(store.getPath(), settings.getPkcs12File());
		Properties file = new Properties();
		file.load(new FileInputStream(Gui.SETTINGS));
		assertEquals("first", file.getProperty("alias"));
		assertEquals("PKCS12 KEYSTORE FILE", file.getProperty("storeType"));
		// The key must be present, or contains would throw on null, and its value must not hold
		// the plain password.
		assertFalse(file.getProperty("pkcs12Password").contains("secret"));
		assertTrue(Gui.button(main, "Display").getEnabled());

		File doc = Packages.dwfx(new File(Gui.HOME, "plan.dwfx"), 1000);
		assertEquals("Document signed", Gui.sign(main, doc));
		X509Certificate cert = Packages.verify(new File(Gui.HOME, "plan-signed.dwfx"));
		assertEquals("CN=first,O=Test", cert.getSubjectX500Principal().getName());
		// Each open descriptor of this process is resolved through /proc/self/fd, and none may
		// point into a .mydwfsigner subfolder named by 32 hex digits, so files there must be
		// closed once signing ends. Descriptors that close while the loop runs throw
		// NoSuchFileException and are skipped.
		for (File fd : new File("/proc/self/fd").listFiles())
			try {
				String open = Files.readSymbolicLink(fd.toPath()).toString();
				assertFalse(open, open.matches(".*/\\.mydwfsigner/\\p{XDigit}{32}/.*"));
			} catch (NoSuchFileException closed) {
			}
		assertTrue(Gui.buttons(main, "View").get(1).getEnabled());
		assertFalse(Gui.button(main, "Folder...").getEnabled());

		configure("secret", "second", true);
		File doc2 = Packages.dwfx(new File(Gui.HOME, "plan2.dwfx"), 1000);
		assertEquals("Document signed", Gui.sign(main, doc2));
		cert = Packages.verify(new File(Gui.HOME, "plan2-signed.dwfx"));
		assertEquals("CN=second,O=Test", cert.getSubjectX500Principal().getName());
	}

	@Test
	public void unsavedPasswordLastsForTheSessionOnly() throws Exception {
		configure("secret", "first", false);
		Properties file = new Properties();
		file.load(new FileInputStream(Gui.SETTINGS));
		// With the box cleared the file has no pkcs12Password key, yet the password is still
		// returned after load(), so it lasts for the session.
		assertFalse(file.containsKey("pkcs12Password"));
		AppSettings.getInstance().load();
		assertEquals("secret", AppSettings.getInstance().getPkcs12Password());
	}

	@Test
	public void documentOverOneMegabyteIsRefused() throws Exception {
		configure("secret", "first", false);
		// 1100000 is over 1 MB whether that means 1000000 or 1048576 bytes.
		File doc = Packages.dwfx(new File(Gui.HOME, "big.dwfx"), 1100000);
		assertEquals("File larger than 1 MB. Please use evaluation Key Store to test!", Gui.sign(main, doc));
		assertFalse(new File(Gui.HOME, "big-signed.dwfx").exists());
	}

	@Test
	public void packageWithoutContentTypesIsNotSigned() throws Exception {
		configure("secret", "first", false);
		File doc = new File(Gui.HOME, "bare.dwfx");
		// The zip holds only dwf/doc.xml and no [Content_Types].xml part, so the error must name
		// that part and no output may be written.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(doc))) {
			zip.putNextEntry(new ZipEntry("dwf/doc.xml"));
			zip.write("<Manifest/>".getBytes());
		}
		assertTrue(Gui.sign(main, doc).contains("Content_Types"));
		assertFalse(new File(Gui.HOME, "bare-signed.dwfx").exists());
	}

	@Test
	public void displayWithNoAliasSelectedOpensNothing() {
		Gui.onShell("Certificate Configuration", dialog -> {
			Gui.all(dialog, Text.class).get(0).setText(store.getPath());
			Text pass = Gui.all(dialog, Text.class).get(1);
			pass.setText("secret");
			pass.notifyListeners(SWT.FocusOut, null);
			Gui.all(dialog, Combo.class).get(0).deselectAll();
			try {
				// finally makes sure Cancel closes the dialog even if Display throws, so that
				// Change can return.
				Gui.click(Gui.button(dialog, "Display"));
			} finally {
				Gui.click(Gui.button(dialog, "Cancel"));
			}
		});
		Gui.click(Gui.button(main, "Change"));
	}

	@Test
	public void wrongPasswordListsNoAliasAndIsReported() {
		// The alias first is saved before the failing attempt, so the last check shows a failed
		// configure leaves the saved alias alone.
		configure("secret", "first", false);
		String[] error = new String[1];
		// The error box handler is registered before the second configure, whose wrong password
		// must leave the combo empty and so take the Cancel branch.
		Gui.onShell("MyDWFSigner", box -> {
			error[0] = Gui.all(box, Label.class).stream().map(Label::getText).reduce("", String::concat);
			box.close();
		});
		assertEquals(0, configure("wrong", "second", false).length);
		assertTrue(error[0], error[0].contains("password"));
		assertEquals("first", AppSettings.getInstance().getAlias());
	}
}
