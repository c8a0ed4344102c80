package com.telsarix.v3mobileplus.interfaces;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

/**
 * Gives the key that identifies this app to the V3MobilePlus service: the SHA-256 of the app's
 * signing certificate, in hex.
 */
public class AuthManager {
	private static AuthManager instance = null;
	private Context mCtx;

	private AuthManager(Context context) {
		mCtx = context;
	}

	public static synchronized AuthManager getInstance(Context context) {
		if (instance == null) {
			instance = new AuthManager(context);
		}
		instance.mCtx = context;
		return instance;
	}

	/**
	 * @return the certificate digest in hex, or null when the app's signature cannot be read
	 */
	public String getAuthKey() {
		String authKey = null;
		try {
			PackageInfo packageInfo = mCtx.getPackageManager().getPackageInfo(
					mCtx.getPackageName(), PackageManager.GET_SIGNATURES);
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					packageInfo.signatures[0].toByteArray());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			authKey = sb.toString();
		} catch (Exception e) {
		}
		return authKey;
	}
}
