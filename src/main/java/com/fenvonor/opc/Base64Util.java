/*
 * Hashes text with SHA-256 over its UTF-8 bytes and renders the digest as standard-alphabet
 * Base64, split into CRLF-separated lines of at most 1000 characters. encodeBase64 pads its input
 * through padBytes and finishes with splitLines.
 */
package com.fenvonor.opc;

import java.security.MessageDigest;

public class Base64Util {
	public static String splitLines(String b64String) {
		String result = "";
		int lineLength = 1000;
		// A 2500-character input yields 1000, CRLF, 1000, CRLF, 500; an empty input returns an
		// empty string.
		for (int i = 0; i < b64String.length(); i += lineLength) {
			if (i > 0)
				result = result + "\r\n";
			result = result + b64String.substring(i, Math.min(b64String.length(), i + lineLength));
		}
		return result;
	}

	public static String encodeBase64(byte[] digestBytes) {
		String base64EncodingChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		String result = "";

		// Input is zero-padded to a multiple of 3: a 32-byte SHA-256 digest gets 1 pad byte, giving
		// 33 bytes and 44 characters, the last of them replaced by '='.
		int padding = (3 - digestBytes.length % 3) % 3;
		byte[] paddedBytes = padBytes(digestBytes.length + padding, digestBytes);
		for (int i = 0; i < paddedBytes.length; i += 3) {
			// Packs three bytes into 24 bits, then emits four 6-bit indices into the alphabet,
			// high bits first.
			int o = ((paddedBytes[i] & 0xFF) << 16) + ((paddedBytes[(i + 1)] & 0xFF) << 8)
					+ (paddedBytes[(i + 2)] & 0xFF);
			String e = "";
			e = e + base64EncodingChars.charAt(o >> 18 & 0x3F);
			e = e + base64EncodingChars.charAt(o >> 12 & 0x3F);
			e = e + base64EncodingChars.charAt(o >> 6 & 0x3F);
			e = e + base64EncodingChars.charAt(o & 0x3F);
			result = result + e;
		}
		// Replace the characters produced by the zero padding with '='
		result = result.substring(0, result.length() - padding) + "==".substring(0, padding);

		return splitLines(result);
	}

	public static byte[] padBytes(int size, byte[] b) {
		// Extra positions stay zero; a size below b.length makes arraycopy throw.
		byte[] bytePadding = new byte[size];
		System.arraycopy(b, 0, bytePadding, 0, b.length);
		return bytePadding;
	}

	public static String sha256Base64(String text) {
		byte[] digestBytes;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(text.getBytes("UTF-8"));
			digestBytes = md.digest();
		} catch (Exception e) {
			digestBytes = text.getBytes();
			e.printStackTrace();
		}
		return encodeBase64(digestBytes);
	}
}
