package com.fenvonor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

/**
 * SoftHSM2 stands in for the card: a new token under target/softhsm, whose user PIN is the
 * code's default, holding the key entries of a PKCS#12 file.
 */
public final class SoftHsm {

	public static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";

	/** A clean home folder and a token holding the key entry "card key". */
	public static void cardToken() throws Exception {
		Gui.resetHome();
		File p12 = new File(Gui.HOME, "card.p12");
		Packages.keytool(p12, "secret", "card key");
		initToken(p12, "secret");
	}

	public static void initToken(File p12, String password) throws Exception {
		File dir = new File("target/softhsm").getAbsoluteFile();
		Gui.delete(dir);
		new File(dir, "tokens").mkdirs();
		Files.writeString(new File(System.getenv("SOFTHSM2_CONF")).toPath(),
				"directories.tokendir = " + dir + "/tokens\nobjectstore.backend = file\n");
		assertEquals(0, new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "test",
				"--so-pin", "123456", "--pin", "0000").inheritIO().start().waitFor());
		File config = new File(dir, "import.cfg");
		Files.writeString(config.toPath(), "name = Import\nlibrary = " + MODULE + "\n");
		Packages.keytool("-importkeystore", "-srckeystore", p12.getPath(), "-srcstoretype", "PKCS12",
				"-srcstorepass", password, "-destkeystore", "NONE", "-deststoretype", "PKCS11",
				"-deststorepass", "0000", "-addprovider", "SunPKCS11", "-providerArg", config.getPath(), "-noprompt");
	}
}
