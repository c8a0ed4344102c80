/*
 * Computes a file's SHA-256 digest and returns it as an uppercase hexadecimal string. A private
 * helper streams the file into a MessageDigest, and the public method formats the finished digest.
 * Null comes back when the algorithm is unavailable, the path is null, the file is missing or
 * empty, or reading throws.
 */
package com.telsarix.a3030;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class AhnMessageDigest {

	private static MessageDigest getMDFromFile(String filePath, String digestType) {
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance(digestType);
		} catch (Exception ex) {
			return null;
		}
		if (filePath == null || !new File(filePath).exists()) {
			return null;
		}
		// An empty file yields null rather than the digest of zero bytes.
		if (new File(filePath).length() == 0L) {
			return null;
		}
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(filePath);
			// Only the count actually read is fed to the digest, so a short final chunk adds no
			// stale bytes.
			final byte[] bytes = new byte[1024];
			while (true) {
				final int read = fileInputStream.read(bytes);
				if (read == -1) {
					break;
				}
				messageDigest.update(bytes, 0, read);
			}
		} catch (Exception e2) {
			// a failed read yields no digest
			return null;
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (Exception e3) {
				}
			}
		}
		return messageDigest;
	}

	public static String getSHA256FromFile(String filePath) {
		MessageDigest messageDigest = getMDFromFile(filePath, "SHA-256");
		String ret = null;
		if (messageDigest == null) {
			ret = null;
		}
		else {
			final byte[] digest = messageDigest.digest();
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; ++i) {
				// Masking with 0xFF stops negative bytes from sign-extending; each byte becomes
				// two hex digits, so 32 digest bytes give 64 characters.
				sb.append(String.format("%02x", digest[i] & 0xFF));
			}
			ret = sb.toString().toUpperCase();
		}
		return ret;

	}

}
