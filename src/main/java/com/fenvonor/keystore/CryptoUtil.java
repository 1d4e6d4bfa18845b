/*
 * Two static helpers: one builds a private key from a PKCS#12 store embedded as a Base64 string,
 * the other returns the MD5 digest of a string as hex. Both report failures through ErrorReporter;
 * the key loader then rethrows, while the digest helper returns null.
 */
package com.fenvonor.keystore;

import com.fenvonor.app.ErrorReporter;
import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import lombok.SneakyThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;

public class CryptoUtil {

	/**
	 * SneakyThrows lets the checked exceptions rethrown below leave without a throws clause, so
	 * callers get no compile-time prompt to handle them.
	 */
	@SneakyThrows
	public static PrivateKey loadEvaluationKey() {
		String key =
			"MIIHdgIBAzCCBzwGCSqGSIb3DQEHAaCCBy0EggcpMIIHJTCCA+cGCSqGSIb3DQEHBqCCA9gwggPUAgEAMIIDzQYJKoZIhvcNAQcBMBwGCiqGSIb3DQEMAQYwDgQI8qdD39gppb8CAggAgIIDoDjUXlru6UcJuBiFqT4FCESJpzfxNBEAcr1h4p3CTyWK7rT6/JgmV0MnA82vK1db1o0/GiOs9cMA3jEkCACcYPhwzmiodhVrNfwcHuERChQugocCqkVvqxMRbDfzHV8vc9/zL4TLs1fWotY/ERrVPTRgdTADWjt0DrGeClkrD2QWghAwyGpxMgdw70g+sU3cVjnSc2UQMwZen3nZ0jM6j3qX5mH/5yZ20RPsE9pFUbK2viHCuLvbMpVODjmUW5dsrIZs+iXmDrqV4IFjQ3j7X2tD5OC8b195Geqw9psItgVD+d9BtGm63+zmf3JN+4OSr1dra8okhT1EnjrfkOUQfz/MzPnhtXfOwkd9njkwTuAC3tfZxRM+jywF/F7mxzvMvymhNOlwIn9yvh7PcF9Ls9HABjEJJcpN+brrVlULdeqmVF4oiBrgAueA+wNKjIb6O7uZUI6qUYET679DscT8E4XXFzlBmCFtdBzui681e0cgV5b6JEhhiclHxmpeU34zm5pPftsLexLZCrMQJy/rlLn38os601kKmIoq9OsT8q2s2/CgJtfL09nNTd10JfIetZu/cEiy0YN8+uKhsxt3aR308G/UhmFGE/Lc+03yFByYxzVPPAxRurFD4UUVcX0M0M2xb6t+qA3Xsibw8v4PFcusocHIGeK5WacHZyBSZHU3SLJsQdVrqIXr0TuTVQXNKHklhRJSHw+wMqq1TqzI382OfTdHxsjBrw7TdNw6AVD0Dg0GY7CzQWekhE+RrofxmTNVZxPPPUnqVgesuD2SVPZs++VPVsQraDo3e4UUx5xoR1b2mOhIaKZyzq/kAG0NoChjGZrc+zCoswBy+vnMDZ05bLODtCrH0XscMR9Mw+uNpnlrv0k5SVOixP/keW7j7YlL1Pk7o8DMmuhb7Z5i2KoUAfBcJxb1xkeNy8FCk1h4eHV2gf0Se5CpplcNgT2wVcS4nPhbzlIZVJhy9taiW1+OfeXC7mlKKAzhJ5EYmOwMin8FBjyZCkx6hmXXUzdTJAWyt4H7SOl9GSq5SRFQnWc6C18HAI5d2dOT4qNOoy1JDbM70w/OK9ttIRbkOsU0rPcX1CtdAZvlj3nUz2zZZVLJhT2HeNI4deVlQyXWed+G43SpcEwxnTWqyhv8BrBS7Tsek8lVDFnEhcXMk6CgsZllxuxAPAomin4oHcSvrHOwseY9sMDC7OokvuxgvKE2ewKeLfecO3x8r0nle3gBx2IwggM2BgkqhkiG9w0BBwGgggMnBIIDIzCCAx8wggMbBgsqhkiG9w0BDAoBAqCCAqYwggKiMBwGCiqGSIb3DQEMAQMwDgQIxz+UVheeRHwCAggABIICgP6N8iECLJZF+Q+guj/vIkn+NTjsyGNiXVSeUdvhbfnfq56ue/W2RCZYd8VRYJ6fEPr6e2MC4iuPJz0ijXgP/t696dw1dNUe/SwjTwK9FQOfCPSL7d1UNqtMsVgLH0zZxLx2VTfUR2gqPRNSTSDFIRjtsOCmd1LeXJd51+FWIhKNAtyXJysw/cgWz46QRNXg45Qfy5qU9cIW5g8rLLEHmrnwPANx/g/KXQiZuK5TUHTzSKMqa/okrGgXzvbNo4wlw4Rou0e3cexFkgHYCqHCDUTq3ky1sRpsPvz5qksiAQbQxEVw5jfcrLiVx62EEf4prKY5fYBSV7hcYV/anwiI9aHJz7yHIK13j/kW6TFRnYOuytLt2oUWQrY2hkuAvaET85aItBgYtY0bMLsK5do160BOhcILe1vEKq1vd9uNpOlEfxNVEGBwKueAJsTtL/ywpvWnR+Zl0O3RqOidn/3X6w4vVuoBez8iZ+fhG4Yi6qoLsZvSqH3PGBUKMvDza9jLBL4RYpS/eu57CKhW42i6S9sSc1qivFXPCZ8wmPU38Ig0cVtwya9Y14elSRwUIuAOWx8X1CR3bPE63egG7t21555YipGNmTfeIBtlPW3tzeVw+trzteN25wJ+KX3CjnxB7tb5uca/JxDD2Pt6nd/JukoZHfBWimRfltshuqImEF4+GNGncQG2tUKHxcOxlD5mw5yDMD54a/2TyKoXeXbBjbBBOVHylVwj1kXqHUmdwXscICtE9jIvHEzW3a2eYYTOBlymJ9rPZn3STKIRsH688kfW9Oylig+DQriwTZ2QvpSEVwucYRkAEWYWt4qsqIZ6i7qA2KOBNTLc17fHa3+FkRcxYjAjBgkqhkiG9w0BCRUxFgQU6pINxh+KAVlbzVkKICCACr4/CEswOwYJKoZIhvcNAQkUMS4eLABFAHYAYQBsAHUAYQB0AGkAbgBnACAATQB5AEQAVwBGAFMAaQBnAG4AZQByMDEwITAJBgUrDgMCGgUABBTn1GguRyYsCaXyqnU4KApPo8DpVgQIJcYk2SSTL0UCAggA";
		
		String password = "evaluation";
		String alias = "Evaluating MyDWFSigner";

		// The string is decoded to the raw store bytes, which are read in memory; the same
		// password unlocks both the store and the key entry.
		byte[] pkcs12 = Base64.decode(key);
		char[] psw = password.toCharArray();
		ByteArrayInputStream bs = new ByteArrayInputStream(pkcs12);

		try {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(bs, psw);
			// getKey returns null when the alias is absent, so this can return null, and an entry
			// that is not a private key fails the cast. Errors from getKey outside the caught
			// types, such as UnrecoverableKeyException, propagate unreported.
			return (PrivateKey) store.getKey(alias, psw);
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			ErrorReporter.getInstance().report(e);
			// The reported exception is rethrown, so a load failure reaches the caller instead of
			// yielding null.
			throw e;
		}

	}

	public static String md5Hex(String message) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input can digest
			// differently across machines. A null message throws inside the try and ends in the
			// null return.
			md.update(message.getBytes());
			byte[] digest = md.digest();
			// Signum 1 reads the 16 digest bytes as a positive number, so no minus sign can appear
			// in the hex.
			BigInteger bigInt = new BigInteger(1, digest);
			// Zero padding restores leading zero bytes the number drops: a digest whose value is
			// just 0xab prints as 30 zeros followed by ab, always 32 digits.
			return String.format("%1$032x", bigInt);
		} catch (Exception e) {
			ErrorReporter.getInstance().report(e);
		}

		return null;
	}
}
