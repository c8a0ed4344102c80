/*
 * Prepares a native updater engine and runs it as one shared instance for the whole process.
 * setContext builds that instance. The constructor unpacks the engine assets, makes runnable
 * copies of the library and run_pie from their underscore files, copies code.prod and extracts the
 * SUarez archive. setContext then verifies the files, loads the native library, checks the license
 * and stores the operation flag. Most public calls open a command, check the state, hand the work
 * to MANAGER, log, and rethrow any error. update starts an UpdateAsyncTask with the stored
 * LICENSE, and unload waits on that task's latch before it unloads the engine and clears the
 * static INSTANCE and MANAGER.
 */
package com.telsarix.enginesdk;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.telsarix.enginesdk.rc.RootCheckElement;
import com.telsarix.enginesdk.rc.RootCheckInfo;
import com.telsarix.enginesdk.up.EngineManagerWrapper;
import com.telsarix.enginesdk.up.UpdateAsyncTask;
import com.telsarix.enginesdk.up.UpdateCallback;
import com.telsarix.enginesdk.up.UpdateElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

/**
 * Controls the engine updater
 * <br>
 * setContext() : Updater engine initialization <br>
 * getInstance().load() : Updater engine load <br>
 * getInstance().update() : Execute single Update <br>
 * getInstance().cancel() : Cancel engine update <br>
 * getInstance().getVersionAll() : Get engine's all version <br>
 * getInstance().getMinSupportedAPILevel() : Get minimum SDK API level <br>
 * getInstance().getMaxSupportedAPILevel() : Get maximum SDK API level <br>
 * getInstance().unload() : Updater engine unload <br>
 *
 */
public class Updater extends SDKContext {
	private static final String TAG = "Updater";

	public static class AUTHENTICATION_RESULT {
		public static final int AUTH_PARAM_ERROR = -1;
		public static final int  AUTH_OK = 0;
		public static final int AUTH_UNREGISTERED_TEMPORARY_UPDATABLE = 1;
		public static final int	AUTH_FAILED	= 2;
		public static final int AUTH_EXPIRED = 3;
		public static final int AUTH_DEVICE_REGISTER_EXCEEDED = 4;
		public static final int AUTH_DEVICE_REGISTER_DELETED = 5;
	}

	public static class SERIAL_ENCODING {
		public static final int NONE = 0;
		public static final int ENCODING = 1;
	}

	public static class UPDATE_STEP {
		public static final int AUTHENTICATION = 1;
		public static final int FILE_DOWNLOAD = 2;
		public static final int FILE_CHANGE = 3;
	}

	/**
	 * Option values are ordered so that isValidNetworkOption can compare them numerically against
	 * the connected network type: OPT_WIFI (1) accepts only types of 1 and above, while
	 * OPT_MOBILE_OR_WIFI (0) also accepts type 0.
	 */
	public static class NETWORK_OPTION {
		public static final int TYPE_OTHERS = -1;
		public static final int OPT_MOBILE_OR_WIFI = 0;
		public static final int OPT_WIFI = 1;
	}

	/**
	 * update compares the value from SDKUtils.getConnectedNetworkType with this one and returns
	 * RET_NETWORK_NOT_CONNECTED on a match, without starting a task.
	 */
	static int NETWORK_NOT_CONNECTED = -1;

	/**
	 * setContext stores this before any instance exists and overwrites it on every call, even when
	 * INSTANCE is already set; update passes it to the async task.
	 */
	private static String LICENSE;
	/**
	 * Created by the constructor; destroy() and a successful unload() set it to null, so any use
	 * after that depends on setContext building a new instance.
	 */
	private static EngineManagerWrapper MANAGER;
	private static String WORKING_DIR_OF_TELSARIX; // Fixed path /data/data/${package}/files/telsarix/

	final static String SUAREZ = "SUarez";
	final static String MODULE_DIR = "up";
	final static String PACKED_LIB_NAME = "libupdater_";
	final static String LIB_NAME = "libupdater.so";
	final static String LIB_NAME_UNDERSCORE = "libupdater_.so";
	final static String RUN_PIE_NAME = "run_pie", RUN_PIE_NAME_UNDERSCORE = "run_pie_";
	static final String CODE_PROD_NAME = "code.prod";
	/**
	 * Paths relative to the engine area, built from SUAREZ; getExclusionsFromReports hands out
	 * this same array, not a copy.
	 */
	static final String[] REPORT_EXCLUSION_DIRS = {SUAREZ + File.separator + "tools",
			SUAREZ + File.separator + "down",
			SUAREZ + File.separator + "update",
			SUAREZ + File.separator + "backup"};

	final static String ASSET_INTERNAL_PATH_OF_TELSARIX = "telsarix" + File.separator;
	/**
	 * With '/' as the separator this is "telsarix/engine/SUarez", which setupSuarez opens as a zip
	 * asset and which also names the target directory under the files dir.
	 */
	final static String ASSET_INTERNAL_PATH_OF_SUAREZ = ASSET_INTERNAL_PATH_OF_TELSARIX + "engine" + File.separator + SUAREZ;
	final static String ASSET_INTERNAL_PATH_OF_CODE_PROD = ASSET_INTERNAL_PATH_OF_TELSARIX + "engine" + File.separator + CODE_PROD_NAME;
	/**
	 * These five paths are assigned only in the constructor, so they stay null until the first
	 * setContext call; the engine paths join getFilesDir() and WORKING_DIR_OF_ENGINE with no
	 * separator added here.
	 */
	private static String WORKING_DIR_OF_SUAREZ; // /data/data/${package}/files/telsarix/engine/SUarez
	private static String UPDATER_PATH_UNDERSCORE; // ${filesDir}${WORKING_DIR_OF_ENGINE}libupdater_.so
	private static String UPDATER_PATH; // ${filesDir}${WORKING_DIR_OF_ENGINE}libupdater.so
	private static String RUN_PIE_PATH_UNDERSCORE; // ${filesDir}${WORKING_DIR_OF_ENGINE}run_pie_
	private static String RUN_PIE_PATH; // ${filesDir}${WORKING_DIR_OF_ENGINE}run_pie

	private final static String SDCARD_INTERNAL_PATH_OF_SUAREZ = "TelsaRix/SUarez/";

	/**
	 * Receives the operation flag that setContext reads from the loaded engine.
	 */
	private static SDKOperationManager operationManager = SDKOperationManager.getInstance();

	/**
	 * Set and cleared by setContext, destroy and unload; getInstance and checkEngineState treat
	 * null as "not initialized".
	 */
	private static Updater INSTANCE;
	private SDKCommandManager commandManager;
	private Context context;


	/**
	 * Updater Constructor (Singleton)
	 * @param context activity context <br>
	 * @throws IOException if engine files cannot be prepared <br>
	 * @throws JSONException JSON error <br>
	 */
	private Updater(@NonNull Context context) throws IOException, JSONException {
		// The order matters: the paths must be set first, the packed files placed by initialize,
		// and the copies made after that. Only then are the command manager and the initialized
		// state set, which load() relies on.
		super(context);

		this.context = context;
		MANAGER = new EngineManagerWrapper(this);

		// Picks the ABI-specific asset folder, so the library path becomes
		// "telsarix/engine/<abi>/libupdater_".
		String arch = EngineManagerWrapper.getCurrentABI();
		UPDATER_PATH = this.context.getFilesDir() + WORKING_DIR_OF_ENGINE + LIB_NAME;
		UPDATER_PATH_UNDERSCORE = this.context.getFilesDir() + WORKING_DIR_OF_ENGINE + LIB_NAME_UNDERSCORE;
		RUN_PIE_PATH = this.context.getFilesDir() + WORKING_DIR_OF_ENGINE + RUN_PIE_NAME;
		RUN_PIE_PATH_UNDERSCORE = this.context.getFilesDir() + WORKING_DIR_OF_ENGINE + RUN_PIE_NAME_UNDERSCORE;

		WORKING_DIR_OF_TELSARIX = this.context.getFilesDir() + File.separator + ASSET_INTERNAL_PATH_OF_TELSARIX;
		WORKING_DIR_OF_SUAREZ = this.context.getFilesDir() + File.separator + ASSET_INTERNAL_PATH_OF_SUAREZ;

		File updaterFileUnderscore = new File(UPDATER_PATH_UNDERSCORE);
		File updaterFile = new File(UPDATER_PATH);
		File runPieFileUnderscore = new File(RUN_PIE_PATH_UNDERSCORE);
		File runPieFile = new File(RUN_PIE_PATH);

		HashMap<String, String> fileList = new HashMap<String, String>();
		fileList.put("telsarix/engine/" + arch + File.separator + PACKED_LIB_NAME, LIB_NAME_UNDERSCORE);
		fileList.put("telsarix/engine/" + RUN_PIE_NAME_UNDERSCORE, null);

		// copyFileFromUnderscore, called next, throws if the underscore file is not on disk, so
		// this step has to come first.
		super.initialize(fileList);

		// Create updater lib.
		copyFileFromUnderscore(updaterFileUnderscore, updaterFile);
		// Create run_pie from run_pie_.
		copyFileFromUnderscore(runPieFileUnderscore, runPieFile);
		// Copy code.prod from telsarix/engine/code.prod.
		copyCodeProd();
		// Create SUarez directory and copy files
		setupSuarez(WORKING_DIR_OF_SUAREZ);

		commandManager = new SDKCommandManager(this);
		setState(STATE.STATE_INITIALIZED);
	}

	/**
	 * Passes only when an instance exists, the context is not locked and it is runnable. Otherwise
	 * the exception reports the raw state in hex, e.g. 255 is shown as "ff".
	 */
	private void checkEngineState() throws IllegalStateException {
		if (INSTANCE == null) {
			throw new IllegalStateException("Updater was not initialized.");
		}
		if (!isLocked() && isRunnable()) {
			return;	
		}
		throw new IllegalStateException("Updater Context is not runnable. state: " + Integer.toHexString(getState()));
	}

	/**
	 * Returns the manager's code unchanged; setContext treats any negative value as failure and
	 * maps it to an exception.
	 */
	private int checkLicenseValidity(@NonNull String serialNum, @NonNull String packageName) {
		checkEngineState();

		return MANAGER.checkLicenseValidity(serialNum, packageName);
	}

	/**
	 * Unlike the underscore copies, this always overwrites code.prod, with no timestamp check.
	 * Both failure paths throw a new IOException whose message names the stage that failed.
	 */
	private void copyCodeProd() throws IOException {
		AssetFileDescriptor codeProd = null;
		try {
            codeProd = context.getAssets().openFd(ASSET_INTERNAL_PATH_OF_CODE_PROD);
        } catch (IOException e) {
			throw new IOException(CODE_PROD_NAME + " file not exist");
        }

		InputStream is = null;
		FileOutputStream fos = null;
		try {
			File codeProdFile = new File(context.getFilesDir() + WORKING_DIR_OF_ENGINE + CODE_PROD_NAME);
			is = codeProd.createInputStream();
			fos = new FileOutputStream(codeProdFile);
            SDKUtils.copyStream(is, fos);
		} catch (IOException e) {
			throw new IOException(CODE_PROD_NAME + " copy failed");
		} finally {
			codeProd.close();
			if (is != null) {
				is.close();
            }
			if (fos != null) {
				fos.close();
            }
        }
	}

	/**
	 * Uses the last-modified time as a freshness marker. If the underscore file was modified at
	 * time T, the copy is stamped T, so a later call that sees equal times returns early. When a
	 * new underscore file with time T2 ≠ T appears, the copy is redone.
	 */
	private void copyFileFromUnderscore(File underscore, File nonUnderscore) throws IOException {
		FileInputStream underscoreFIS = null;
		FileOutputStream nonUnderscoreFOS = null;
		long underscoreLastModified;
		boolean copyFailed = false;

		try {
			if (!underscore.exists()) {
				throw new IOException("Underscore file is not exists");
			}

			// Get a modified time value of underscore file.
			underscoreLastModified = underscore.lastModified();
			// If existing nonUnderscore is valid, do not run copy method.
			if (nonUnderscore.exists()) {
				if (nonUnderscore.lastModified() == underscoreLastModified) {
					return;
				}
			}

			underscoreFIS = new FileInputStream(underscore);
			nonUnderscoreFOS = new FileOutputStream(nonUnderscore);
			if (SDKUtils.copyStream(underscoreFIS, nonUnderscoreFOS) == false) {
				throw new IOException("Failed to copy file");
			}

			// Set the modified time of nonUnderscore file.
			if (nonUnderscore.setLastModified(underscoreLastModified) == false) {
				throw new IOException("Failed to set modified time");
			}
		} catch (IOException e) {
			copyFailed = true;
			throw e;
		} finally {
			// Close file streams.
			if (underscoreFIS != null) {
				underscoreFIS.close();
			}
			if (nonUnderscoreFOS != null) {
				nonUnderscoreFOS.close();
			}
			// If the copy fails in the above procedure, we delete the nonUnderscore file.
			if (copyFailed && nonUnderscore.exists()) {
				SDKUtils.delete(nonUnderscore);
			}
		}
	}

	@Override
	protected String getCommandHistoryPath() {
		return getCommandHistoryPath(getBaseContext());
	}
	/**
	 * Static so that setContext can build the history path before an instance and its command
	 * manager exist.
	 */
	protected static String getCommandHistoryPath(Context context) {
		return getCommandLogDirectory(context)+File.separator+MODULE_DIR;
	}

	@Override
	protected String getModuleName() {
		return TAG;
	}

	protected static String getDebugLogPath(@NonNull Context context) {
		return getDebugLogDirectory(context) + File.separator + MODULE_DIR;
	}

	/**
	 * Builds "<external storage>/TelsaRix/SUarez/<package name>/log/" for the engine logs kept on
	 * shared storage.
	 */
	protected static String getSuarezLogPathInSdcard(@NonNull Context context) {
		return Environment.getExternalStorageDirectory().getPath() +
				File.separator + SDCARD_INTERNAL_PATH_OF_SUAREZ +  context.getPackageName() +
				File.separator + "log/";
	}

	protected static String[] getExclusionsFromReports() {
		return REPORT_EXCLUSION_DIRS;
	}
	
	/**
	 * Returns the updater library version <br>
	 * @return Updater version
	 */
	public String getUpdaterVersion() {
		// The command is opened before the state check, so the finally block also closes it when
		// checkEngineState throws.
		SDKCommandManager.CommandInfo command = commandManager.createCommand(SDKCommand.UPDATER.GET_ENGINE_VERSION);

		SDKLogger.normalLog(TAG, "getUpdaterVersion start");
		try {
			checkEngineState();

			StringBuffer sb = new StringBuffer();
			// The result code is only logged; the caller gets whatever text the manager appended
			// to sb, even when the code is negative.
			int result = MANAGER.getUpdaterVersion(sb);
			
			SDKLogger.normalLog(TAG, "getUpdaterVersion done, result: "+result);
			return sb.toString();
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "getUpdaterVersion error. " + t.toString());
			throw t;
		} finally {
			commandManager.destroyCommand(command);
		}
	}

	public String getSuarezVersion() {
		SDKCommandManager.CommandInfo command = commandManager.createCommand(SDKCommand.UPDATER.GET_SUAREZ_VERSION);

		SDKLogger.normalLog(TAG, "getSuarezVersion start");
		try {
			checkEngineState();

			StringBuffer sb = new StringBuffer();
			int result = MANAGER.getSuarezVersion(sb);

			SDKLogger.normalLog(TAG, "getSuarezVersion done, result: "+result);
			return sb.toString();
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "getSuarezVersion error. " + t.toString());
			throw t;
		} finally {
			commandManager.destroyCommand(command);
		}
	}

	@Override
	public Map<String,String> getVersionAll() throws IllegalStateException{
		SDKCommandManager.CommandInfo command = commandManager.createCommand(SDKCommand.UPDATER.GET_VERSION_ALL);

		SDKLogger.normalLog(TAG, "getVersionAll start.");
		try {
			checkEngineState();

			// TreeMap keeps the returned versions sorted by key.
			TreeMap<String, String> versionAll = new TreeMap<String,String>();

			int result = MANAGER.getVersionAll(versionAll);
			// A negative code turns into a null return rather than an exception, so callers have
			// to check for null.
			if (result < 0) {
				SDKLogger.normalLog(TAG, "getVersionAll error, result: "+result);
				return null;
			}

			SDKLogger.normalLog(TAG, "getVersionAll done");
			return versionAll;
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "getVersionAll error. " + t.toString());
			throw t;
		} finally {
			commandManager.destroyCommand(command);
		}
	}

	@Override
	public int getMinSupportedAPILevel() throws IllegalStateException {
		SDKCommandManager.CommandInfo command = commandManager.createCommand(SDKCommand.UPDATER.GET_MIN_SUPPORTED_API_LEVEL);

		SDKLogger.normalLog(TAG, "getMinSupportedAPILevel start.");
		try {
			checkEngineState();

			// Passed through as is; only state errors turn into exceptions here.
			int minApiLevel = MANAGER.getMinAPILevel();
			SDKLogger.normalLog(TAG, "getMinSupportedAPILevel done, api level: "+minApiLevel);

			return minApiLevel;
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "getMinSupportedAPILevel error. " + t.toString());
			throw t;
		} finally {
			commandManager.destroyCommand(command);
		}
	}

	@Override
	public int getMaxSupportedAPILevel() throws IllegalStateException {
		SDKCommandManager.CommandInfo command = commandManager.createCommand(SDKCommand.UPDATER.GET_MAX_SUPPORTED_API_LEVEL);

		SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel start.");
		try {
			checkEngineState();

			int maxApiLevel = MANAGER.getMaxAPILevel();
			SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel done, api level: "+maxApiLevel);

			return maxApiLevel;
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel error. " + t.toString());
			throw t;
		} finally {
			commandManager.destroyCommand(command);
		}
	}

	/**
	 * Activity Context to be set, and engine library initialization <br>
	 * Creates, verifies and loads the Updater instance and checks the license <br>
	 * @param context activity context <br>
	 * @param serialNum license key <br>
	 * @throws IllegalArgumentException empty or invalid license
	 * @throws IOException not found file or failed copy code.prod file
	 * @throws JSONException json error
	 * @throws InstantiationException failed to load updater
	 * @throws SDKVerify.IntegrityException integrity check error
	 * @see Context
	 */
	protected static void setContext(@NonNull Context context, @NonNull String serialNum) 
			throws IllegalArgumentException, IOException, JSONException, InstantiationException, SDKVerify.IntegrityException {

		// An empty license is rejected before anything is stored or created.
		if (SDKUtils.isEmptyString(serialNum)) {
			throw new IllegalArgumentException("License cannot be empty.");
		}
		
		LICENSE = serialNum;

		// Double-checked locking on the class: only the first successful caller builds the engine,
		// and later calls just replace LICENSE.
		if (INSTANCE == null) {
			synchronized(Updater.class) {
				if (INSTANCE == null) {
					// A static command is used because the instance's commandManager does not
					// exist until the constructor finishes; the finally block closes it on every
					// path.
					SDKCommandManager.CommandInfo command = SDKCommandManager.createStaticCommand(0, getCommandHistoryPath(context));
					try {
						INSTANCE = new Updater(context);

						// Integrity check of updater/run_pie
						boolean integrityCheckOK = new SDKVerify().verifyFiles(SDKVerify.GET_UP_ENGINE_FILES);
						// On an integrity failure, destroy() clears INSTANCE and MANAGER before
						// throwing, so the next setContext starts from scratch.
						if (integrityCheckOK == false) {
							destroy();
							throw new SDKVerify.IntegrityException("updater/run_pie integrity check has failed.");
						}

						int loadResult = INSTANCE.load();
						// Clearing INSTANCE lets a later setContext try the whole build again.
						if (loadResult < 0) {
							INSTANCE = null;
							throw new InstantiationException("Failed to load Updater.");
						}

						// Verify package and serial number from code.prod.
						int result = INSTANCE.checkLicenseValidity(serialNum, context.getPackageName());
						SDKLogger.normalLog(TAG, "checkLicenseValidity result: "+result);
						
						// The engine is unloaded before INSTANCE is cleared. Three specific codes
						// become IllegalArgumentException with their own messages. Any other
						// negative code becomes an IOException that carries the number, e.g. -5
						// gives "Failed checkLicenseValidity(error: -5).".
						if (result < 0) {
							INSTANCE.unload();
							INSTANCE = null;
							if (result == -1011) {
								throw new IllegalArgumentException("Invalid license number.");
							} else if (result == -1000) {
								throw new IllegalArgumentException("Invalid license number or package name.");
							} else if (result == -1012) {
								throw new IllegalArgumentException("Invalid code.prod file.");
							} else {
								throw new IOException("Failed checkLicenseValidity(error: "+result+").");
							}
						}
						
						// Read only after a successful license check, and shared through the
						// SDKOperationManager singleton. 255 is logged as "0xFF".
						int operationFlag = MANAGER.getOperationFlag();
						operationManager.setOperationFlag(operationFlag);
						SDKLogger.normalLog(TAG, "operationFlag: 0x" + Integer.toHexString(operationFlag).toUpperCase());
					} finally {
						SDKCommandManager.destroyStaticCommand(command);
					}
				}
			}
		}
	}	

	/**
	 * Return Updater instance
	 * @return Updater instance <br>
	 * @throws IllegalStateException not initialized Updater instance
	 */
	static Updater getInstance() throws IllegalStateException {

		if (INSTANCE == null) {
			throw new IllegalStateException("Updater Context was not initialized.");
		}
		return INSTANCE;
	}

	/**
	 * Destroy Updater instance <br>
	 */
	static void destroy() {
		// Only drops the Java references; the native library is not unloaded here.
		INSTANCE = null;
		MANAGER = null;
	}

	/**
	 * Engine library initialization <br>
	 * @return 0 on success, otherwise errcode
	 * @throws IllegalStateException not initialized Updater instance or not loadable
	 */
	@Override
	protected int load() throws IllegalStateException {
		SDKCommandManager.CommandInfo command = commandManager.createCommand(SDKCommand.UPDATER.LOAD);

		SDKLogger.normalLog(TAG, "load start.");
		try {
			int result;
			if (INSTANCE == null) {
				throw new IllegalStateException("Updater Context was not initialized.");
			}

			int orgState = getState();

			// The raw state 65792 is accepted even when isLoadable() is false; any other state
			// must be loadable.
			if (orgState != 65792 && !isLoadable()) {
				throw new IllegalStateException("Updater is not loadable.");
			}

			// Holds an intermediate raw state while the native calls run. Each failure path puts
			// the original state back, so a failed load can be retried.
			setState(66048);

			// Loading and initializing are two steps, and a negative result from either one gives
			// RET_LOAD_FAILED instead of an exception.
			result = MANAGER.loadUpdater(UPDATER_PATH);
			if (result < 0) {
				setState(orgState);
				result = SDKResultCode.RET_LOAD_FAILED;
			} else {

				// The native updater receives WORKING_DIR_OF_TELSARIX and the running API level.
				result = MANAGER.initUpdater(WORKING_DIR_OF_TELSARIX, Build.VERSION.SDK_INT);
				if (result < 0) {
					setState(orgState);
					result = SDKResultCode.RET_LOAD_FAILED;
				} else {
					setState(STATE.STATE_LOADED);
					result = 0;
				}
			}
			SDKLogger.normalLog(TAG, "load done, result: "+result);

			return result;
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "load error. " + t.toString());
			throw t;
		} finally {
			commandManager.destroyCommand(command);
		}
	}
	
	/**
	 * Engine library de-initialization <br>
	 * <br> Waits for a running update task before unloading <br>
	 * @return 0 on success, otherwise errcode
	 * @throws IllegalStateException not initialized Updater instance
	 */
	@Override
	protected int unload() throws IllegalStateException {
		SDKCommandManager.CommandInfo command = commandManager.createCommand(SDKCommand.UPDATER.UNLOAD);

		SDKLogger.normalLog(TAG, "unload start.");
		try {
			int result;
			if (INSTANCE == null) {
				throw new IllegalStateException("Updater Context was not initialized.");
			}

			int orgState = getState();

			// When the engine is already unloaded, the method only records that and drops
			// INSTANCE, but MANAGER is left as it is.
			if (isAlreadyUnloaded()) {
				setState(STATE.STATE_UNLOADED);
				INSTANCE = null;
				result = 0;
				SDKLogger.normalLog(TAG, "already unloaded.");
				return result;
			}

			// An intermediate raw state held while unloading; it is restored if the native unload
			// fails.
			setState(66560);

			// Runs before the wait, with the calling thread's id, and may release what a running
			// update task holds so that the task can finish.
			UpdateAsyncTask.unlockIfNeedRestoreAll(android.os.Process.myTid());

			// Wait for completion to unload
			waitTask(UpdateAsyncTask.getInstance(this));

			// A negative result restores the earlier state and keeps INSTANCE and MANAGER, so
			// unload can be called again.
			result = MANAGER.unloadUpdater();
			if (result < 0) {
				setState(orgState);
				result = SDKResultCode.RET_UNLOAD_FAILED;
			} else {
				setState(STATE.STATE_UNLOADED);
				INSTANCE = null;
				MANAGER = null;
				result = 0;
			}
			SDKLogger.normalLog(TAG, "unload done, result: "+result);

			return result;
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "unload error. " + t.toString());
			throw t;
		} finally {
			commandManager.destroyCommand(command);
		}
	}

	/**
	 * Starts a single asynchronous update
	 * @param updateElement UpdateElement object that contains application context and options about update process.
	 * @param updateCallback Callback for updating.
	 * @return 0 on success, otherwise errcode.
	 * @throws IllegalArgumentException Callback or UpdateElement is invalid.
	 * @throws IllegalStateException If locked. (NOT loaded)
	 */
	public int update(@NonNull final UpdateElement updateElement, @NonNull UpdateCallback updateCallback)
			throws IllegalArgumentException,IllegalStateException {
		// Starts at -1 so that the finally block closes the command on any exception or early
		// return. Only when a task really starts (result 0) does the observer take over the
		// command.
		int result = -1;
		final SDKCommandManager.CommandInfo command = commandManager.createCommand(SDKCommand.UPDATER.UPDATE);
		SDKLogger.normalLog(TAG, "update start.");
		try {
			checkEngineState();

			if (updateElement == null) {
				throw new IllegalArgumentException("Invalid UpdateElement");
			}

			if (updateCallback == null) {
				throw new IllegalArgumentException("Invalid UpdateCallback");
			}

			// Network check
			int netType = SDKUtils.getConnectedNetworkType(updateElement.getContext());
			if (netType == NETWORK_NOT_CONNECTED) {
				result = SDKResultCode.RET_NETWORK_NOT_CONNECTED;
				SDKLogger.normalLog(TAG, "network not connected.");
				return result;
			}

			// Example: with OPT_WIFI (1) as the option and a connected type of 0, the check fails
			// and RET_UP_FAIL_NETWORK_OPT is returned.
			if (isValidNetworkOption(netType, updateElement.getNetworkOpt())==false) {
				result = SDKResultCode.RET_UP_FAIL_NETWORK_OPT;
				SDKLogger.normalLog(TAG, "failed to get network option.");
				return result;
			}

			// initialize returns false while an update is already set up, which is reported as
			// RET_BUSY. The observer closes the command when the task finishes.
			if (UpdateAsyncTask.initialize(this, updateElement, updateCallback,
					new TaskObserver() {
						@Override
						public void done(int result) {
							SDKLogger.normalLog(TAG, "update done.");
							SDKCommandManager.destroyStaticCommand(command);
							// run root check after clean exit
							if (result == 0 && RootChecker.getInstance() != null) {
								RootCheckInfo rci = new RootCheckInfo();
								RootCheckElement rce = new RootCheckElement.Builder(Updater.this.getBaseContext()).setOptions(
										RootChecker.OPTION_INIT | RootChecker.OPTION_CALLSTACK)
										.build();
								int rcResult = RootChecker.getInstance().startCheckSync(rce, rci);
								SDKLogger.normalLog(TAG, "hookiong result check, result: " + rcResult + " ruleID = " + rci.getRuleID());
							}
						}
					})) {

				// From Honeycomb on, executeOnExecutor with THREAD_POOL_EXECUTOR runs the task in
				// parallel instead of on AsyncTask's default serial executor. LICENSE is the
				// task's only parameter.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					UpdateAsyncTask.getInstance(this).execute(LICENSE);
				} else {
					UpdateAsyncTask.getInstance(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, LICENSE);
				}
				result = 0;
				SDKLogger.normalLog(TAG, "updating...");
			} else {
				// Currently executed update
				result = SDKResultCode.RET_BUSY;
				SDKLogger.normalLog(TAG, "update busy.");
			}

			return result;
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "update error. " + t.toString());
			throw t;
		} finally {
			if (result != 0) {
				commandManager.destroyCommand(command);
			}
		}
	}

	/**
	 * Cancel update process <br>
	 * @return 0 on success,otherwise errcode
	 * @throws IllegalStateException not initialized Updater instance
	 */
	public int cancel() throws IllegalStateException {
		SDKCommandManager.CommandInfo command = commandManager.createCommand(SDKCommand.UPDATER.CANCEL);
		SDKLogger.normalLog(TAG, "cancel start.");
		try {
			checkEngineState();

			// Returns the manager's code directly and does not wait for the task to stop; unload
			// is what waits on the task.
			int result = MANAGER.cancelUpdate();
			SDKLogger.normalLog(TAG, "cancel calling result: "+result);

			return result;
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "cancel error. " + t.toString());
			throw t;
		} finally {
			commandManager.destroyCommand(command);
		}
	}

	/**
	 * Extracts the zip asset one entry at a time, with a 1 KB buffer, and skips any file whose
	 * time on disk is at least the entry's adjusted time. Any failure deletes the whole target
	 * directory, so the next start extracts everything again.
	 */
	private void setupSuarez(String suarezDir) throws IOException {
		byte[] buf = new byte[1024];
		int length = -1;
		InputStream in = null;
		ZipEntry entry = null;
		ZipInputStream zipIn = null;
		FileOutputStream out = null;
		File suarezDirectory = new File(suarezDir);
		boolean setupFailed = false;

		// fmt1 formats in the device's default time zone with no milliseconds; fmt2 parses that
		// text back together with an explicit offset.
		SimpleDateFormat fmt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		// Format with an explicit timezone offset (ex. +0900)
		SimpleDateFormat fmt2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z",
				Locale.getDefault());
		try {
			in = context.getAssets().open(ASSET_INTERNAL_PATH_OF_SUAREZ);
			zipIn = new ZipInputStream(in);
			while (true) {
				// check entry
				entry = zipIn.getNextEntry();
				if (entry == null) {
					break;
				}

				// Entry names are joined to suarezDir as they are, so nested names such as
				// "a/b.bin" become subdirectories.
				String entryFileName = suarezDir+File.separator+entry.getName();

				File entryFile = new File(entryFileName);
				// if it is directory, create directory
				if (entry.isDirectory()) {
					if (entryFile.exists() == false) {
						if (entryFile.mkdirs() == false) {
							throw new IOException("Failed mkdirs(" + entryFileName+ ")");
						}
					}
					continue;
				}

				// Last modified time of the entry in milliseconds
				long entryTime = entry.getTime();

				// Compare the last modification of the file.
				// Excludes milliseconds from comparison by zip.
				String strResult = fmt1.format(new Date(entryTime));

				// Interpret the entry time as +0900.
				strResult += " +0900";
				// The wall-clock text is read back as +0900 and the milliseconds are dropped. On a
				// UTC device, a stored time of 12:00:00.500 becomes 12:00:00 at +0900, i.e.
				// 03:00:00 UTC. On a ParseException, the raw entry time is kept.
				try {
					Date d = fmt2.parse(strResult);
					entryTime = d.getTime();
				} catch (ParseException e) {
					// ignore
				}

				if (entryFile.exists()) {
					long fileTime = entryFile.lastModified();
					// A file already on disk that is as new as the entry or newer is kept;
					// closeEntry moves on to the next entry.
					if (fileTime >= entryTime) {
						zipIn.closeEntry();
						continue;
					}
				}

				// Create parent folders.
				if (entryFile.getParentFile().exists() == false) {
					if (entryFile.getParentFile().mkdirs() == false) {
						throw new IOException("Failed mkdirs(" + entryFileName+ ")");
					}
				}

				// Parent folders are created first, because FileOutputStream does not create
				// missing directories.
				out = new FileOutputStream(entryFile);
				long entrySize = entry.getSize();
				long totalSize = 0;
				while ((length = zipIn.read(buf)) != -1) {
					out.write(buf, 0, length);
					totalSize += length;
				}
				// Catches short reads: an entry of 2048 bytes read as two 1024-byte chunks gives a
				// totalSize of 2048 and passes.
				if (entrySize != totalSize) {
					throw new IOException("Failed to copy file(" + entryFileName + ")");
				}

				// Set modified of entryFile from entry
				if (entryFile.setLastModified(entryTime) == false) {
					throw new IOException("Failed to set modified time(" + entryFileName + ")");
				}

				zipIn.closeEntry();
				out.close();
			}
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "setupSuarez error. " + t.toString());
			setupFailed = true;
			throw t;
		} finally {
			if (zipIn != null) {
				try { zipIn.close(); } catch (IOException e) {}
			}
			if (in != null) {
				try { in.close(); } catch (IOException e) {}
			}
			if (out != null) {
				try { out.close(); } catch (IOException e) {}
			}
			// Deletes the whole SUarez tree, so that files left half-extracted are not later taken
			// as current.
			if (setupFailed == true) {
				if (suarezDirectory.exists() == true) {
					SDKUtils.delete(suarezDirectory);
                }
            }
		}
	}
	
	/**
	 * Passes the call on directly, with no state check and no command.
	 */
	protected int setDebugOption() {
		return MANAGER.setDebugOption();
	}
	
	/**
	 * Returns at once if there is no task, no latch, or a latch already at zero. Otherwise it
	 * blocks the caller until the task counts down. If the wait is interrupted, the stack trace is
	 * printed and the method returns without waiting further.
	 */
	private void waitTask(PrePendingTask task) {
		if (task == null) {
			return;
        }
		CountDownLatch lock = task.getLock();
		if (lock == null || lock.getCount() == 0) {
			return;
        }
		try {
			lock.await();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Accepts when the connected type is at least the option, e.g. type 1 with option 0 passes and
	 * type 0 with option 1 fails.
	 */
	private boolean isValidNetworkOption(int netType, int netOption) {
		if (netType >= netOption) {
			return true;
        }
		return false;
	}
}
