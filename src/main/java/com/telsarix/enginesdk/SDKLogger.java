package com.telsarix.enginesdk;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: normalLog goes to logcat, to the all.log given at initialize and, once set, to
 * the debug log; instantLog appends (or writes anew) one line to a given file.
 */
public class SDKLogger {
	private static String normalLogPath = null;
	private static String debugLogPath = null;

	public static synchronized void initialize(String path) {
		normalLogPath = path;
	}

	public static synchronized void setDebugLog(String path) {
		debugLogPath = path;
	}

	public static synchronized void release() {
		normalLogPath = null;
		debugLogPath = null;
	}

	public static synchronized void normalLog(String tag, String message) {
		Log.d(tag, message);
		if (normalLogPath != null) instantLog(normalLogPath, tag, message, true);
		if (debugLogPath != null) instantLog(debugLogPath, tag, message, true);
	}

	public static synchronized void instantLog(String path, String tag, String message, boolean append) {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) parent.mkdirs();

		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		try (FileWriter writer = new FileWriter(file, append)) {
			writer.write(time + " [" + tag + "] " + message + "\n");
		} catch (IOException e) {
			Log.e(tag, "log write failed: " + path, e);
		}
	}
}
