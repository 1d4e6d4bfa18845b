/*
 * Serves the Windows-MY and KeychainStore key stores and a SHA256withRSA signature from the
 * PKCS#12 file named by stubs.pkcs12, passing the work to Bouncy Castle; configure(name) builds
 * the instance for that name.
 */
package com.fenvonor.stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Stand-in for the operating systems' certificate stores, which these machines lack: configured
 * as "SunMSCAPI" it serves the Windows certificate store (KeyStore "Windows-MY") and its
 * SHA256withRSA signature; configured as "Apple" it serves the macOS keychain (KeyStore
 * "KeychainStore"). Both read the PKCS#12 file named by the system property stubs.pkcs12, opened
 * with stubs.password, and hand the work on to Bouncy Castle. Registered from outside the program
 * by stubs/stubs.security.
 */
public class StandInProvider extends Provider {

	private static final Provider BC = new BouncyCastleProvider();

	public StandInProvider() {
		this("StandIn");
	}

	private StandInProvider(String name) {
		super(name, "1.0", "Stand-in for the " + name + " certificate store");
		if (name.equals("SunMSCAPI")) {
			put("KeyStore.Windows-MY", Store.class.getName());
			put("Signature.SHA256withRSA", Sha256WithRsa.class.getName());
		} else {
			put("KeyStore.KeychainStore", Store.class.getName());
		}
	}

	@Override
	public Provider configure(String name) {
		return new StandInProvider(name);
	}

	/** The store: the PKCS#12 file, whose keys need no password from the caller. */
	public static class Store extends KeyStoreSpi {

		private final char[] password = System.getProperty("stubs.password", "").toCharArray();
		private KeyStore file;

		@Override
		public void engineLoad(InputStream stream, char[] unused) {
			try (InputStream in = new FileInputStream(System.getProperty("stubs.pkcs12"))) {
				file = KeyStore.getInstance("PKCS12", BC);
				file.load(in, password);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] unused) {
			try {
				return file.getKey(alias, password);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			try {
				return file.getCertificateChain(alias);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			try {
				return file.getCertificate(alias);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public Enumeration<String> engineAliases() {
			try {
				return file.aliases();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			try {
				return file.containsAlias(alias);
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public int engineSize() {
			try {
				return file.size();
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			try {
				return file.isKeyEntry(alias);
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			try {
				return file.isCertificateEntry(alias);
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			try {
				return file.getCertificateAlias(cert);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] pass, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] pass) {
			throw new UnsupportedOperationException();
		}
	}

	/** SHA256withRSA signing, handed on to Bouncy Castle. */
	public static class Sha256WithRsa extends SignatureSpi {

		private final Signature signature;

		public Sha256WithRsa() throws Exception {
			signature = Signature.getInstance("SHA256withRSA", BC);
		}

		@Override
		protected void engineInitSign(PrivateKey key) throws java.security.InvalidKeyException {
			signature.initSign(key);
		}

		@Override
		protected void engineUpdate(byte b) throws java.security.SignatureException {
			signature.update(b);
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) throws java.security.SignatureException {
			signature.update(b, off, len);
		}

		@Override
		protected byte[] engineSign() throws java.security.SignatureException {
			return signature.sign();
		}

		/**
		 * Verification throws here, unlike SunMSCAPI's SHA256withRSA, which verifies signatures.
		 */
		@Override
		protected void engineInitVerify(PublicKey key) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean engineVerify(byte[] sig) {
			throw new UnsupportedOperationException();
		}

		@Override
		@SuppressWarnings("deprecation")
		protected void engineSetParameter(String param, Object value) {
			throw new UnsupportedOperationException();
		}

		@Override
		@SuppressWarnings("deprecation")
		protected Object engineGetParameter(String param) {
			throw new UnsupportedOperationException();
		}
	}
}
