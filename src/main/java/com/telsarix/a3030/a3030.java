/*
 * Verifies that the app's bundled native checker library has an expected SHA-256 hash, then runs
 * its native checks once or repeatedly on a timer. Context-taking checks first pass isIntegrated,
 * which hashes the library and compares it with a fixed value chosen by CPU ABI. A boolean or an
 * Option becomes a bit mask for native code. startCheck schedules a first check after one second;
 * each run reports to the stored callback and schedules the next. stopCheck cancels the shared
 * timer, ending that chain.
 */
package com.telsarix.a3030;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class a3030 implements A3030Integrity {
	
	private static final String ARM_64_ARCHITECTURE = "arm64-v8a";
	private static final String libraryPath = "/lib/";
	private static final String libraryName = "liba3030.so";
	
	/**
	 * 문제 없음
	 */
	public static final int TRUE = 1; // success
	/**
	 * 문제 있음
	 */
	public static final int FALSE = 0; // forged
	
	/**
	 * Interval bounds in milliseconds: 5 seconds minimum, 60 seconds default, 10 minutes maximum.
	 */
	private static final int MILLISECOND	= 1000;
	public static final int INTERVAL_MIN	= 5 * MILLISECOND;
	public static final int INTERVAL_DEFAULT= 60 * MILLISECOND;
	public static final int INTERVAL_MAX	= 10 * 60 * MILLISECOND;
	
	public static final int ERROR		= -1;
	public static final int FAIL		= -1;
	public static final int SUCCESS		= 0;
	public static final int ERR_INTEGRITY = -2;
	public static final int ERR_PARAM		= -3;
	public static final int ERR_LICENSE		= -4;

	/**
	 * Cleared by the static initializer if loading fails; isIntegrated uses it only to log
	 * diagnostics.
	 */
	private static boolean isLoadedLibrary = true;

	/**
	 * Set by startCheck only after scheduling succeeds; rootCheckCB does nothing while it is null.
	 */
	private static RootCheckCallback sCallback = null;
	/**
	 * The Timer that calls RootCheckCallback callback.
	 */
	private static Timer sTimer = null;

	/**
	 * The TimerTask who's job is delaying to run root check code.
	 */
	private static TimerTask sDelayTimer = null;
	/**
	 * The TimerTask who's job is root check.
	 */
	private static TimerTask sRepeatTimer = null;
	private static final int TIRRIGER_TIME = 1000; // 1 second

	/**
	 * Bit flags for the native option mask; getOption maps process to OPTION_3 and system to
	 * OPTION_2.
	 */
	private static final int OPTION_NONE	= 0; // no option
	private static final int OPTION_1		= (1 << 0);
	private static final int OPTION_2		= (1 << 1);
	private static final int OPTION_3		= (1 << 2);
	private static final int OPTION_4		= (1 << 3);
	
	private static final String TAG = a3030.class.getSimpleName();
	
	static {
		// Catching Throwable also covers UnsatisfiedLinkError, an Error, so a missing library is
		// recorded instead of failing class initialization.
		try {
			System.loadLibrary("a3030");
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			isLoadedLibrary = false;
		} catch (Throwable e) {
			Log.e(TAG, e.toString());
			isLoadedLibrary = false;
		}
	}
	
	private static native int a3031(String lib);
	private static native int a3032(Context ctx, String lib, int opt);
	private static native String getLibVersion(String lib);
	
	/**
	 * Cancelling a Timer also discards its pending task; nulling sTimer is how setRepeatTimer
	 * detects a stop.
	 */
	private static void cancelTimer() {
		if (null != sTimer) {
			sTimer.cancel();
			sTimer = null;
		}
	}

	public static int check(Context ctx, String lib) {
		int opt = OPTION_NONE;
		return check(ctx, lib, opt);
	}

	/**
	 * Null inputs or a negative mask give ERR_PARAM, a hash mismatch gives ERR_INTEGRITY,
	 * otherwise the native result is returned.
	 */
	private static int check(Context ctx, String lib, int opt) {
		if (ctx == null || lib == null || opt < OPTION_NONE) {
			return ERR_PARAM;
		}
		
		if (!isIntegrated(ctx)) {
			return ERR_INTEGRITY;
		}
		
		return checkNative(ctx, lib, opt);
	}

	public static int check(Context ctx, String lib, Option option) {
		int opt = getOption(option);
		return check(ctx, lib, opt);
	}

	public static int check(Context ctx, String lib, boolean detail) {
		int opt = getOption(detail);
		return check(ctx, lib, opt);
	}

	/**
	 * Runs the other native entry with no context or integrity check; results of zero or below
	 * become SUCCESS, and anything thrown becomes ERROR.
	 */
	public static int check(String lib) {
		int ret = SUCCESS;
		try {
			int result = a3031(lib);
			// only positive native results are passed on
			if (result > 0) {
				ret = result;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			ret = ERROR;
		} catch (Throwable e) {
			Log.e(TAG, e.toString());
			ret = ERROR;
		}
		
		return ret;
	}

	/**
	 * Synchronized so timer-driven and direct checks never enter native code concurrently.
	 */
	private synchronized static int checkNative(Context ctx, String lib, int opt) {
		int ret;
		try {
			ret = a3032(ctx, lib, opt);
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			ret = ERROR;
		} catch (Throwable e) {
			Log.e(TAG, e.toString());
			ret = ERROR;
		}
		return ret;
	}

	private static int getIntervalMilliseconds(int interval) {		
		// If user has specified incorrect interval then limit it to minimum/maximum value
		int result = interval * MILLISECOND;
		if (result < INTERVAL_MIN) {
			result = INTERVAL_MIN;
		}
		else if (result > INTERVAL_MAX) {
			result = INTERVAL_MAX;
		}
		
		return result;
	}

	private static int getOption(Option option) {
		int opt = OPTION_NONE;
		// Null means OPTION_NONE (0); for example, file plus system gives 1 | 2 = 3.
		if (option == null) {
			// skip it.
		}
		else {
			if (option.isNeededFile()) {
				opt |= OPTION_1;
			} 
			if (option.isNeededProcess()) {
				opt |= OPTION_3;
			}
			if (option.isNeededSystem()) {
				opt |= OPTION_2;
			}
			if (option.isNeededApplication()) {
				opt |= OPTION_4;
			}
		}
		return opt;
	}
	
	private static int getOption(boolean detail) {
		int opt = OPTION_NONE;
		// True sets all four bits, a mask of 15; false leaves 0.
		if (detail) {
			// register all options
			opt |= OPTION_1;
			opt |= OPTION_2;
			opt |= OPTION_3;
			opt |= OPTION_4;
		}
		return opt;
		
	}

	/**
	 * Null comes back for a null context, a failed integrity check or a native failure.
	 */
	public static String getVersion(Context context, String licenseKey) {
		if (context == null) {
			return null;
		}
		
		if (!isIntegrated(context)) {
			return null;
		}
		
		String libversion = null;
		try {
			libversion = getLibVersion(licenseKey);
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			libversion = null;
		} catch (Throwable e) {
			Log.e(TAG, e.toString());
			libversion = null;
		}
		return libversion;
	}

	private static boolean isIntegrated(Context ctx) {
		boolean isOK = false;

		if (!isLoadedLibrary) {
			// log why the library could not be loaded
			printLibraryInfo(ctx);
		}
		
		String libPath = null;
		// nativeLibraryDir exists from API 9; older releases build the path from dataDir plus
		// /lib.
		if(Build.VERSION.SDK_INT > 8) {
			libPath  = ctx.getApplicationInfo().nativeLibraryDir;
        } else {
        	Log.i(TAG, "This machine has legacy sdk");
        	libPath = ctx.getApplicationInfo().dataDir + "/lib";
        }
        Log.d(TAG, "libPath : " + libPath );
		
		if (libPath == null) {
			isOK = false;
		}
		else {
			// Any file the digest helper rejects (missing, empty or unreadable) leaves isOK false.
			String libSHA256 = AhnMessageDigest.getSHA256FromFile(libPath + "/" + libraryName);
			
			if (libSHA256 != null) {
				// arm64-v8a is compared with one expected hash, every other ABI with the other.
				if(Build.CPU_ABI.equals(ARM_64_ARCHITECTURE)) {
					Log.i(TAG, "This machine is arm64-v8a");
					isOK = libSHA256.equalsIgnoreCase("0D060FB248ED819DB32214F5F005F4B712F3D7606DD43AF39D0BFD42D46F12D1");
				} else {
					Log.i(TAG, "This machine is armeabi");
					isOK = libSHA256.equalsIgnoreCase("92F3B96E4AD7AED75ABBC832B1F0C83BF41360BF3972495E2CBAE9BCB5E1DBFF");
				}
			}
		}
		
		return isOK;
	}
	
	/**
	 * Only logs whether the library under dataDir/lib/ exists, is a regular file and is readable;
	 * it changes no state.
	 */
	private static void printLibraryInfo(Context context) {
		if (context == null) {
			Log.w(TAG, "printLibraryInfo: context is null.");
			return;
		}

		String libPath  = context.getApplicationInfo().dataDir;
		if (libPath == null) {
			Log.w(TAG, "printLibraryInfo: library path is null.");
			return;
		}
		libPath += libraryPath + libraryName;
		
		final File checkerLibraryFile = new File(libPath);
		if (true == checkerLibraryFile.exists()) {
			if (!checkerLibraryFile.isFile()) {
				Log.e(TAG, "root checker library must be a file.");
			}

			if (!checkerLibraryFile.canRead()) {
				Log.e(TAG, "cannot read root checker library.");
			}
		} else {
			Log.e(TAG, "cannot find root checker library.");
		}
	}

	private static void rootCheckCB(final int ret) {
		if (null != sCallback) {
			try {
				// Throwables from user code are logged and swallowed; an escaping exception would
				// kill the Timer thread and stop further checks.
				sCallback.rootCheckCB(ret);
			} catch (Throwable e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * Set delay timer that runs the first check and then starts the repeat timer.
	 * 
	 * @param ctx Context.
	 * @param interval Timer interval.
	 * @param lib License Key.
	 * @param opt Check options.
	 * @return SUCCESS, ERR_PARAM if interval is out of range, FAIL if scheduling failed
	 */
	private static int setDelayTimer(final Context ctx, final int interval, final String lib, final int opt) {
		int ret = FAIL;
		
		// Callers pass already clamped milliseconds or INTERVAL_DEFAULT, so this check normally
		// passes.
		if (interval < INTERVAL_MIN || interval > INTERVAL_MAX) {
			return ERR_PARAM;
		}

		cancelTimer();
		
		// The first run fires after TIRRIGER_TIME, then hands over to setRepeatTimer with the same
		// interval and options.
		sDelayTimer = new TimerTask() {
			@Override
			public void run() {
				final int ret = check(ctx, lib, opt);
				rootCheckCB(ret);
				
				// check again
				setRepeatTimer(ctx, lib, interval, opt);
			}
		};

		try {
			// A daemon timer, so a pending check does not keep the process alive.
			sTimer = new Timer(true);
			
			// delay is 1 second (1000ms).
			sTimer.schedule(sDelayTimer, TIRRIGER_TIME);
			ret = SUCCESS;
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		} catch (Error e) {
			Log.e(TAG, e.toString());
		}
		
		return ret;
	}

	/**
	 * Set repeat timer.
	 * 
	 * @param ctx Context.
	 * @param interval Timer interval.
	 * @param lib License Key.
	 */
	private synchronized static void setRepeatTimer(final Context ctx, final String lib, final int interval, final int opt) {
		// stopCheck during the running task has cleared sTimer: no next check is scheduled.
		if (null == sTimer) {
			return;
		}
		// Each run discards the timer it is running on and creates a fresh one-shot timer, so at
		// most one check is pending.
		cancelTimer();
		
		sRepeatTimer = new TimerTask() {
			@Override
			public void run() {
				final int ret = check(ctx, lib, opt);
				rootCheckCB(ret);

				// check again
				setRepeatTimer(ctx, lib, interval, opt);
			}
		};

		try {
			sTimer = new Timer(true);
			sTimer.schedule(sRepeatTimer, interval);
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			// A scheduling failure is reported as ERROR and ends the chain, since nothing further
			// is scheduled.
			rootCheckCB(ERROR);
		} catch (Error e) {
			Log.e(TAG, e.toString());
			rootCheckCB(ERROR);
		}
	}

	private static int startCheck(Context ctx, String lib, int opt, int interval, RootCheckCallback callback) {
		int ret = FAIL;

		// Integrity is checked once here, and each scheduled run checks it again through check.
		if (ctx == null || lib == null || callback == null) {
			return ERR_PARAM;
		}

		if (isIntegrated(ctx)) {
		
			cancelTimer();
			
			if (SUCCESS != setDelayTimer(ctx, interval, lib, opt)) {
				return FAIL;
			}
			// Stored only after scheduling succeeds, so a failed start keeps the previous
			// callback.
			sCallback = callback;
			ret = SUCCESS;
		}
		else {
			ret = ERR_INTEGRITY;
		}

		return ret;
	}
	
	/**
	 * Here interval is in seconds and clamped; overloads without one use INTERVAL_DEFAULT
	 * milliseconds directly.
	 */
	public static int startCheck(Context ctx, String lib, int interval,	RootCheckCallback callback) {
		int opt = OPTION_NONE;
		int nInterval = getIntervalMilliseconds(interval);

		return startCheck(ctx, lib, opt, nInterval, callback);
	}
	
	public static int startCheck(Context ctx, String lib, RootCheckCallback callback) {
		int opt = OPTION_NONE;
		final int interval = INTERVAL_DEFAULT;
		return startCheck(ctx, lib, opt, interval, callback);
	}

	public static int startCheck(Context ctx, String lib, Option option, int interval, RootCheckCallback callback) {
		int opt = getOption(option);
		final int nInterval = getIntervalMilliseconds(interval);
		return startCheck(ctx, lib, opt, nInterval, callback);
	}

	public static int startCheck(Context ctx, String lib, Option option,
			RootCheckCallback callback) {
		int opt = getOption(option);
		final int interval = INTERVAL_DEFAULT;
		return startCheck(ctx, lib, opt, interval, callback);
	}

	public static int startCheck(Context ctx, String lib, boolean detail,
			int interval, RootCheckCallback callback) {
		int opt = getOption(detail);
		final int nInterval = getIntervalMilliseconds(interval);
		return startCheck(ctx, lib, opt, nInterval, callback);
	}

	public static int startCheck(Context ctx, String lib, boolean detail,
			RootCheckCallback callback) {
		int opt = getOption(detail);
		final int interval = INTERVAL_DEFAULT;
		return startCheck(ctx, lib, opt, interval, callback);
	}

	/**
	 * Sharing the class lock with setRepeatTimer means a stop lands either before its null test or
	 * after its new timer exists, so the stop is not lost.
	 */
	public synchronized static void stopCheck() {
		cancelTimer();
	}

	/**
	 * Holds the four check choices, filled in by Builder.build; getOption turns them into the bit
	 * mask.
	 */
	public static class Option {
		private boolean needFile;
		private boolean needSystem;
		private boolean needProcess;
		private boolean needApplication;

		protected Option(Builder builder) {
			needFile = builder.needFile;
			needSystem = builder.needSystem;
			needProcess = builder.needProcess;
			needApplication = builder.needApplication;
		}

		protected boolean isNeededApplication() {
			return needApplication;
		}

		protected boolean isNeededFile() {
			return needFile;
		}

		protected boolean isNeededProcess() {
			return needProcess;
		}

		protected boolean isNeededSystem() {
			return needSystem;
		}

		/**
		 * Every choice defaults to false, so an untouched builder yields OPTION_NONE.
		 */
		public static class Builder {
			private boolean needFile = false;
			private boolean needSystem = false;
			private boolean needProcess = false;
			private boolean needApplication = false;

			public Option build() {
				return new Option(this);
			}

			public Builder setOptionApplication(boolean needApplication) {
				this.needApplication = needApplication;
				return this;
			}

			public Builder setOptionFile(boolean needFile) {
				this.needFile = needFile;
				return this;
			}

			public Builder setOptionProcess(boolean needProcess) {
				this.needProcess = needProcess;
				return this;
			}

			public Builder setOptionSystem(boolean needSystem) {
				this.needSystem = needSystem;
				return this;
			}
		}
	}
}
