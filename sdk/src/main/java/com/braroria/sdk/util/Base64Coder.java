package com.braroria.sdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Base64Coder {

	private Base64Coder() {
		throw new UnsupportedOperationException("This class is non-instantiable");
	}

	/**
	 * The MD5 digest of the UTF-8 text as 32 lower-case hex digits, safe to use as a file name.
	 */
	public static String getMD5HashString(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte gives exactly two digits, so 16 bytes make 32 characters; 10 gives
				// "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to occur.
			throw new IllegalStateException(e);
		}
	}
}
