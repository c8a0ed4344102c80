/*
 * The string form encodes text as UTF-8 and passes the bytes to the array form, which gets a fresh
 * MessageDigest on every call, so calls share no state.
 */
package com.telsarix.digest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digests of strings (UTF-8) and byte arrays.
 */
public class SHA {
	public static byte[] SHA1(String text) throws NoSuchAlgorithmException {
		return SHA1(text.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] SHA1(byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-1").digest(data);
	}
}
