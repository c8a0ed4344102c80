/*
 * Holds device facts for the SDK in static fields: the build constants are read once at class
 * load, and setInformation fills in the version numbers, the architecture and the device ID. It
 * must be called, and must return true, before the mutable fields hold usable values.
 */
package com.telsarix.enginesdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;

class OSInformation
{
	static final int API_LEVEL = Build.VERSION.SDK_INT;
	static final String BUILD_NUMBER = Build.DISPLAY;
	static final String ANDROID_OS_VERSION = Build.VERSION.RELEASE;

	static String ANDROID_ID = null;
	static String ARCHITECTURE = null;

	static int MAJOR_VERSION;
	static int MINOR_VERSION;
	static int PATCH_VERSION;

	/**
	 * Parses RELEASE as "major[.minor[.patch]]": "8.1.0" gives 8, 1, 0, "7.1" gives patch 0, and
	 * a string without a dot, such as "10", gives 10, 0, 0.
	 */
	private static boolean setOSVersion()
	{
		int index;
		try
		{
			index = ANDROID_OS_VERSION.indexOf('.');
			if (index < 0)
			{
				MAJOR_VERSION = Integer.parseInt(ANDROID_OS_VERSION);
				MINOR_VERSION = 0;
				PATCH_VERSION = 0;
				return true;
			}
			MAJOR_VERSION = Integer.parseInt(ANDROID_OS_VERSION.substring(0, index));
		}
		catch (Throwable ignore)
		{
			return false;
		}

		try
		{
			int nextIndex = ANDROID_OS_VERSION.indexOf('.', index + 1);
			if (nextIndex < 0)
			{
				MINOR_VERSION = Integer.parseInt(ANDROID_OS_VERSION.substring(index + 1));
				PATCH_VERSION = 0;
			}
			else
			{
				MINOR_VERSION = Integer.parseInt(ANDROID_OS_VERSION.substring(index + 1, nextIndex));
				PATCH_VERSION = Integer.parseInt(ANDROID_OS_VERSION.substring(nextIndex + 1));
			}
		}
		catch (Throwable ignore)
		{
			return false;
		}
		return true;
	}

	@SuppressLint("HardwareIds")
	static boolean setInformation(@NonNull Context context, @NonNull String arch)
	{
		// Parsing comes first, so if it fails neither the architecture nor the ID is stored.
		if (!setOSVersion()) return false;

		ARCHITECTURE = arch;

		String tmp = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (tmp == null) return false;
		// The stored ID always carries exactly one "0x" prefix: "abc" becomes "0xabc", and "0xabc"
		// is kept as is.
		if (tmp.startsWith("0x"))
			ANDROID_ID = tmp;
		else
			ANDROID_ID = "0x" + tmp;
		return true;
	}
}
