/*
 * Uses keytool to build a CA and a leaf certificate it signs, puts the leaf key into a SoftHSM
 * token with only the leaf certificate, and exports the CA certificate as PEM into the folder
 * named by certStorePath. With the engine setting and console mode on, loading Pkcs11KeyStore must
 * read the PIN from standard input and return a two-certificate chain ending in the CA. It must
 * also write both certificates as hidden PEM files named by the leaf's serial number and record
 * them, with the engine settings, in the settings file.
 */
package com.fenvonor.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvonor.Gui;
import com.fenvonor.Packages;
import com.fenvonor.SoftHsm;
import com.fenvonor.app.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.Test;

/**
 * A chain that the token holds incomplete is completed from the certificates folder; with the
 * engine setting on, the PEM files and engine settings are written; in console mode the PIN is
 * read from standard input.
 */
public class Pkcs11ChainTest {

	@Test
	public void consolePinChainFromFolderAndPemFiles() throws Exception {
		Gui.resetHome();
		File certs = new File(Gui.HOME, "certs");
		certs.mkdirs();
		String ca = new File(Gui.HOME, "ca.p12").getPath(), leaf = new File(Gui.HOME, "leaf.p12").getPath();
		String csr = new File(Gui.HOME, "leaf.csr").getPath(), signed = new File(Gui.HOME, "leaf.cer").getPath();
		// bc:c adds a critical basic constraints extension, which with no value means ca:true, so
		// this certificate can sign the leaf.
		Packages.keytool("-genkeypair", "-keystore", ca, "-storetype", "PKCS12", "-storepass", "secret", "-alias",
				"ca", "-keyalg", "RSA", "-dname", "CN=Test CA", "-ext", "bc:c");
		Packages.keytool(new File(leaf), "secret", "leaf");
		Packages.keytool("-certreq", "-keystore", leaf, "-storepass", "secret", "-alias", "leaf", "-file", csr);
		Packages.keytool("-gencert", "-keystore", ca, "-storepass", "secret", "-alias", "ca", "-infile", csr,
				"-outfile", signed);
		Packages.keytool("-exportcert", "-rfc", "-keystore", ca, "-storepass", "secret", "-alias", "ca", "-file",
				new File(certs, "ca.pem").getPath());
		// the key with only its own CA-signed certificate, so the token's chain is incomplete
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(new FileInputStream(leaf), "secret".toCharArray());
		Key key = p12.getKey("leaf", "secret".toCharArray());
		X509Certificate leafCert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new FileInputStream(signed));
		// The entry is rewritten with the CA-signed certificate in place of the one keytool
		// generated, under the same password that initToken then uses.
		p12.setKeyEntry("leaf", key, "secret".toCharArray(), new Certificate[] { leafCert });
		p12.store(new FileOutputStream(leaf), "secret".toCharArray());
		SoftHsm.initToken(new File(leaf), "secret");

		Gui.writeSettings("storeType=PKCS11 SECURITY DEVICE\npkcs11Name=Token\npkcs11Module="
				+ SoftHsm.MODULE + "\nalias=leaf\ncertStorePath=" + certs + "\nusePkcs11Engine=true\nconsoleMode=true\n");
		AppSettings.getInstance().setProduct("MyDWFSigner");
		ByteArrayOutputStream prompt = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// Standard input holds the PIN 0000 and a line end; System.err is captured to read the
		// prompt and is restored in finally.
		System.setIn(new ByteArrayInputStream("0000\n".getBytes()));
		System.setErr(new PrintStream(prompt, true));
		try {
			Pkcs11KeyStore.getInstance().load();
		} finally {
			System.setErr(err);
		}
		assertTrue(prompt.toString(), prompt.toString().contains("Token [] PIN: "));

		Certificate[] chain = Pkcs11KeyStore.getInstance().getCertificateChain("leaf");
		// A length of 2 means the CA certificate from ca.pem was added after the leaf.
		assertEquals(2, chain.length);
		assertEquals("CN=Test CA", ((X509Certificate) chain[1]).getSubjectX500Principal().getName());

		// The PEM names use the leaf's serial number in upper-case hex; for example, a serial
		// number of 255 gives .signer-FF.pem and .ca-FF.pem.
		String serial = leafCert.getSerialNumber().toString(16).toUpperCase();
		File signerPem = new File(Gui.HOME, ".signer-" + serial + ".pem");
		File caPem = new File(Gui.HOME, ".ca-" + serial + ".pem");
		assertTrue(Files.readString(signerPem.toPath()).startsWith("-----BEGIN CERTIFICATE-----"));
		assertTrue(Files.readString(caPem.toPath()).startsWith("-----BEGIN CERTIFICATE-----"));
		Properties saved = new Properties();
		saved.load(new FileInputStream(Gui.SETTINGS));
		assertEquals(signerPem.getPath(), saved.getProperty("signerPemPath"));
		assertEquals(caPem.getPath(), saved.getProperty("caPemPath"));
		// engineKeyId gets the placeholder text, while enginePath only has to be present.
		assertEquals("[needs to be set]", saved.getProperty("engineKeyId"));
		assertTrue(saved.containsKey("enginePath"));
	}
}
