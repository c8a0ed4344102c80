/*
 * Wraps a native anti-malware engine in a process-wide singleton made by setContext, which
 * registers engine assets, builds the EngineManagerWrapper and opens the scan result log. load and
 * unload move that context between states, and every public call first checks through
 * checkEngineState that it exists, is loaded and is not locked. Each public call opens an
 * SDKCommandManager command and closes it when done; asynchronous calls hand the command to a
 * completion callback and close it here only if the task never started. Single scans, file
 * sending, stopping and cancelling run on PendingTaskThread, list scans on ListScanAsyncTask, and
 * bit flags in the state field stop a task kind from running twice.
 */
package com.telsarix.enginesdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.telsarix.enginesdk.av.EngineManagerWrapper;
import com.telsarix.enginesdk.av.ListScanAsyncTask;
import com.telsarix.enginesdk.av.ListScanCallback;
import com.telsarix.enginesdk.av.ListScanElement;
import com.telsarix.enginesdk.av.MalwareInfo;
import com.telsarix.enginesdk.av.ScanResultLogger;
import com.telsarix.enginesdk.av.SendingFileProperties;
import com.telsarix.enginesdk.av.SingleScanCallback;
import com.telsarix.enginesdk.av.SingleScanElement;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;

/**
 * The <tt>AntiVirus</tt> class is the central class for anti-malware engine.<br> It provides functions
 * for loading and unloading of the engine as well as the scanning and the version check of the engine.<br>
 * The scanning can be performed only if an instance of <tt>AntiVirus</tt> is created properly.
 */
public class AntiVirus extends SDKContext {
    // Module name
    private static final String TAG = AntiVirus.class.getSimpleName();
    // Engine Module path and files name
    private static final String MODULE_DIR = "av";
    /**
     * Asset base names of the two rule files; the constructor registers them under
     * "telsarix/engine/" with no target name.
     */
    private static final String RULE_NAME_FILE_NAME = "v3mobilen.v3d";
    private static final String RULE_SIG_FILE_NAME = "v3mobiled.v3d";
    // Engine library name and canonical path
    private static final String PACKED_LIB_NAME = "libavengine";
    /**
     * Target name the packed library gets in the constructor's asset map; ENGINE_PATH is the
     * working directory plus this name, and load passes it to loadEngine.
     */
    private static final String LIB_NAME = "libavengine.so";
    private final String ENGINE_PATH;
    /**
     * The singleton and its engine manager are volatile so setContext's double-checked locking
     * publishes them to other threads; destroy nulls both, and the worker callbacks test the
     * context for null before using the manager.
     */
    private static volatile AntiVirus ANTIVIRUS_CONTEXT = null;
    private static volatile EngineManagerWrapper ENGINE_MANAGER = null;
    // Log file names and directory names excluded from reports
    private static final String FILE_RESULT_LOG = "malware.log";
    private static final String FILE_HASH_LOG = "hash.log";
    /**
     * Returned as this same array by getExclusionsFromReports, so a caller that writes into it
     * changes what every later caller sees.
     */
    private static final String[] REPORT_EXCLUSION_DIRS = {"unzip", "caches", "shadow"};
    /**
     * Holds the TASK_STATE bits managed by setTaskState, hasTaskState and releaseTaskState, always
     * read and written under this object's lock.
     */
    private int state = 0;
    /**
     * Queue that runs SingleScanRunnable; the file-sending, stop and cancel methods create a fresh
     * PendingTaskThread on each call.
     */
    private PendingTaskThread pendingTaskThread;
    private SDKCommandManager commandManager;
    public static class NETWORK_TYPE {
        public static final int TYPE_MOBILE = 0;
        public static final int TYPE_WIFI = 1;
        public static final int TYPE_OTHERS  = -1;
    }
    public static class SCANNER_TYPE {
        public static final int SIGNATURE_SCANNER = 0;
        public static final int IRIS_SCANNER = 1;
        public static final int CLOUD_SCANNER = 2;
    }
	public static class FILE_UPLOAD_FILE_TYPE {
        public static final int TYPE_APK = 0;
        public static final int TYPE_AAPK = 1;
    }
    /**
     * Values compared against a scan element's getScanScope in both scan methods.
     */
    public static class SCAN_SCOPE {
        public static final int MALWARE_ONLY = 0x00000001;
        /**
         * PUA and ALL share 0x3, which includes the MALWARE_ONLY bit. So the "getScanScope() > MALWARE_ONLY"
         * checks in scan() reject both when PUA scanning is not allowed.
         */
        public static final int PUA = 0x00000003;
        public static final int ALL = 0x00000003;
    }
    public static class DETECTED_SCOPE {
        public static final int NONE = 0x00000000;
        public static final int MALWARE = 0x00000001;
        public static final int PUA = 0x00000002;
    }
    public static class TARGET_APPLICATION_SCOPE {
        public static final int NONE = 0x00000000;
        public static final int THIRD_PARTY_ONLY = 0x00000001;
        public static final int ALL = 0x00000002;
    }
    /**
     * Plain codes from 0 to 3, not bit flags, unlike SCAN_SCOPE.
     */
    public static class FILE_TYPE {
        public static final int FILE_TYPE_ERROR = 0x00000000;
        public static final int FILE_TYPE_APK = 0x00000001;
        public static final int FILE_TYPE_DEX = 0x00000002;
        public static final int GENERAL = 0x00000003;
    }
    /**
     * Both scan methods reject any value other than NONE when the CLOUD_SCAN operation is not
     * allowed.
     */
    public static class CLOUD_SCAN_TYPE {
        public static final int NONE = 0x00000000;
        public static final int WIFI_ONLY = 0x00000001;
        public static final int WIFI_OR_CELLULAR_NETWORK = 0x00000002;
    }
    public static class MALWARE_TYPE {
        public static final int NONE = 0x00000000;
        public static final int VIRUS = 0x00000001;
        public static final int SPYWARE = 0x00000002;
        public static final int ADWARE = 0x00000003;
        public static final int PUP = 0x00000004;
        public static final int TROJAN = 0x00000005;
        public static final int WORM = 0x00000006;
        public static final int APPCARE = 0x00000007;
        public static final int UNKNOWN_HARMFUL = 0x00000008;
    }
    public static class SCAN_RESULT_TYPE {
        public static final int NOT_AVAILABLE = -1;
        public static final int UNKNOWN = 0;
        public static final int BLACK = 1;
        public static final int WHITE = 2;
    }
    /**
     * Each constant is a single distinct bit, so several can be set in state at once; for example
     * a running list scan plus a send gives 0x1 | 0x4 = 0x5.
     */
    private static class TASK_STATE {
        static final int STANDBY = 0x00000000;
        static final int LIST_SCAN = 0x00000001;
        static final int CANCEL_LIST_SCAN = 0x00000002;
        static final int SEND_FILES = 0x00000004;
        static final int STOP_SEND_FILES = 0x00000008;
	}
	/**
	 * Shared by every instance; its operation flags gate PUA, path, recursive and cloud scans in
	 * both scan methods.
	 */
	private static SDKOperationManager operationManager = SDKOperationManager.getInstance();
    /**
     * Set while a send task is pending and cleared in its done callback; stopSendingFiles passes
     * it to PendingTaskThread, so it is null whenever no send was started or the last one has
     * finished.
     */
    private PrePendingTaskImpl taskSendFiles = null;
    // Constructor of AntiVirus class
    private AntiVirus(@NonNull final Context ctx)
            throws IOException, IllegalArgumentException, JSONException {
        super(ctx);
        // Sets this numeric state before any asset or engine setup, so the context is in a defined
        // state even if a later step throws.
        setState(65792);
        // Find active ABI
        String ABI = EngineManagerWrapper.getCurrentABI();
        // Set asset file paths
        Map<String, String> assetMap = new HashMap<String, String>();
        // A null target name is put for both rule files; only the library entry below carries one.
        assetMap.put("telsarix/engine/" + RULE_SIG_FILE_NAME, null);
        assetMap.put("telsarix/engine/" + RULE_NAME_FILE_NAME, null);
        // Only the packed library gets a target name, LIB_NAME, and ENGINE_PATH below depends on
        // that name. For an ABI such as "arm64-v8a" the asset is
        // "telsarix/engine/arm64-v8a/libavengine".
        assetMap.put("telsarix/engine/" + ABI + File.separator + PACKED_LIB_NAME, LIB_NAME);
        initialize(assetMap);
        // The manager receives this instance before ENGINE_PATH and the command manager are
        // assigned, and replaces any manager left in the static field.
        ENGINE_MANAGER = new EngineManagerWrapper(this);
        // Create engine path
        ENGINE_PATH = LOCAL_WORKING_DIR + LIB_NAME;
        pendingTaskThread = new PendingTaskThread();
        commandManager = new SDKCommandManager(this);
        // Must run before any single scan completes, because SingleScanRunnable.done writes
        // through ScanResultLogger.getInstance().
        ScanResultLogger.initialize(getScanResultLogPath(ctx));
        setState(STATE.STATE_INITIALIZED);
    }
    /**
     * Guard at the top of every engine call: throws if setContext never succeeded or destroy
     * cleared the singleton, and also if the context is locked or not loaded, with the current
     * state in hex in the message.
     */
    private void checkEngineState() throws IllegalStateException {
        if (ANTIVIRUS_CONTEXT == null)
            throw new IllegalStateException("AntiVirus was not initialized.");
        if (isLocked() || !isLoaded())
            throw new IllegalStateException("AntiVirus Context is not runnable. state: " + Integer.toHexString(getState()));
    }
	/**
	 * Throws when every bit of taskState is already set; scan(ListScanElement) uses it to refuse a
	 * new list scan while a cancel is still pending.
	 */
	private void checkTaskPending(int taskState) {
        if (hasTaskState(taskState))
			throw new IllegalStateException("AntiVirus Context is not scannable. state: " + Integer.toHexString(getState()));
	}
    private static String getScanResultLogPath(Context ctx) {
        if (ctx == null)
            throw new IllegalArgumentException("Context cannot be null.");
        
        // Gives "<normal log dir>/av/malware.log"; the null check runs first so a missing Context
        // fails with a clear message rather than inside getNormalLogDirectory.
        return (SDKContext.getNormalLogDirectory(ctx) + File.separator + MODULE_DIR + File.separator + FILE_RESULT_LOG);
    }
    static AntiVirus getInstance() {
        return ANTIVIRUS_CONTEXT;
    }
    /**
     * Double-checked locking: the unsynchronized test skips the lock once the singleton exists,
     * and the second test inside the lock stops two threads from both building an instance.
     */
    static void setContext(@NonNull final Context ctx) throws IllegalArgumentException, IOException, JSONException {
        if (ANTIVIRUS_CONTEXT == null) {
            synchronized (AntiVirus.class) {
                if (ANTIVIRUS_CONTEXT == null) {
                    // This static command is created before the constructor runs and destroyed in
                    // the finally, so it is closed even when construction throws and the singleton
                    // stays null.
                    SDKCommandManager.CommandInfo commandInfo = SDKCommandManager.createStaticCommand(SDKCommand.ANTI_VIRUS.INITIALIZE,
                            AntiVirus.getCommandHistoryPath(ctx));
                    try {
                        ANTIVIRUS_CONTEXT = new AntiVirus(ctx);
                    } finally {
                        SDKCommandManager.destroyStaticCommand(commandInfo);
                    }
                }
            }
        }
    }
    /**
     * Returns "<command log dir>/av"; the instance override below calls this with the base
     * context.
     */
    static String getCommandHistoryPath(@NonNull final Context ctx) {
        return SDKContext.getCommandLogDirectory(ctx) + File.separator + MODULE_DIR;
    }
    static String getDebugLogPath(@NonNull final Context ctx) {
            return SDKContext.getDebugLogDirectory(ctx) + File.separator + MODULE_DIR;
    }
    static String[] getExclusionsFromReports() {
        return REPORT_EXCLUSION_DIRS;
    }
    // Writes, for each non-empty debug log file, its name, the path on its first line and that file's SHA-256
    static int createFileHashInfo(@NonNull final Context ctx) {
        // Lists "<debug log dir>/av"; listFiles gives null when that directory is missing, and
        // that case and an empty directory both return 0 without creating hash.log.
        File[] files = new File(getDebugLogPath(ctx)).listFiles();
        if (files == null || files.length == 0)
            return 0;
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            // hash.log sits one level above the listed av directory, so it is never read as one of
            // the inputs; FileWriter without append replaces any earlier content on each call.
            writer = new BufferedWriter(new FileWriter(SDKContext.getDebugLogDirectory(ctx) + File.separator + FILE_HASH_LOG));
            for (File file : files) {
                // Empty files are skipped, because their first line would be null and no path
                // could be hashed.
                if (file.length() == 0L)
                    continue;
                reader = new BufferedReader(new FileReader(file));
                // Only the first line is read: it is taken as the path of the file to hash, and
                // the log file's own name goes into the tid field.
                String path = reader.readLine();
                writer.write(String.format(Locale.US, "[tid:%s][path:%s][SHA256:%s]", file.getName(), path,
                        DigestUtils.getFileSHA256(path)));
                writer.newLine();
                // Flushing after each entry keeps lines already written in the file even if a
                // later file throws and the method returns -1.
                writer.flush();
                // Each reader is closed inside the loop before the next one is assigned; the
                // finally only closes the last reader, which covers a throw partway through a
                // file.
                reader.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            // Any failure, from I/O to a hashing error, is reported as -1 after printing the stack
            // trace; entries already flushed stay in hash.log.
            return -1;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ignored) {}
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Throwable ignored) {}
            }
        }
        return 0;
    }
    @Override
    protected String getCommandHistoryPath() {
        return getCommandHistoryPath(getBaseContext());
    }
    @Override
    protected String getModuleName() {
        return TAG;
    }
    @Override
    protected int unload() {
		SDKCommandManager.CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ANTI_VIRUS.UNLOAD);
        SDKLogger.normalLog(TAG, "unload start.");
		int ret;
        try {
            // If the context is already unloaded, the state and singleton are reset again and 0 is
            // returned without touching the engine.
            if (isAlreadyUnloaded()) {
                setState(STATE.STATE_UNLOADED);
                ANTIVIRUS_CONTEXT = null;
                SDKLogger.normalLog(TAG, "unload already done.");
                return 0;
            }
            // The value tested here is the one set just below while unloading, so a second unload
            // arriving during this one returns RET_BUSY.
            if (hasState(66560)) {
                SDKLogger.normalLog(TAG, "unload busy error.");
                return SDKResultCode.RET_BUSY;
            }
            // Saved so a failed engine unload can restore the context to exactly its previous
            // state.
            int stateBackup = getState();
            setState(66560);
            // Any list scan and file sending are stopped before unloadEngine is called.
            ENGINE_MANAGER.cancelScanList();
            ENGINE_MANAGER.stopSendingFiles();
            if (ENGINE_MANAGER.unloadEngine() < 0) {
                setState(stateBackup);
                ret = SDKResultCode.RET_UNLOAD_FAILED;
            } else {
                // Only on success are the singleton and manager cleared, so the next use needs
                // setContext again.
                destroy();
                setState(STATE.STATE_UNLOADED);
                ret = 0;
            }
            SDKLogger.normalLog(TAG, "unload done. result: " + ret);
        } catch (Throwable t) {
            SDKLogger.normalLog(TAG, "unload error. " + t.toString());
            // Throwables are rethrown after logging; the finally still destroys the command.
            throw t;
        } finally {
			commandManager.destroyCommand(commandInfo);
		}
        return ret;
    }
    /**
     * Clears both static references; later engine calls then fail in checkEngineState, and a new
     * setContext builds a fresh instance.
     */
    void destroy() {
        ANTIVIRUS_CONTEXT = null;
        ENGINE_MANAGER = null;
    }
    @Override
    protected int load() {
		SDKCommandManager.CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ANTI_VIRUS.LOAD);
		SDKLogger.normalLog(TAG, "load start.");
        int ret;
        try {
            // Calling load on a runnable context returns 0 and does not reload the engine.
            if (isRunnable()) {
                SDKLogger.normalLog(TAG, "load already done.");
                return 0;
            }
            if (isLoadable() == false)
                throw new IllegalStateException("AntiVirus is not loadable.");
            int stateBackup = getState();
            // This value is held while loadEngine runs, and stateBackup restores the earlier state
            // if loading fails.
            setState(66048);
            ret = ENGINE_MANAGER.loadEngine(ENGINE_PATH);
            if (ret < 0) {
                // A failed load also clears the singleton and the manager, so a new setContext is
                // needed before trying again.
                destroy();
                setState(stateBackup);
                ret = SDKResultCode.RET_LOAD_FAILED;
            } else {
                setState(STATE.STATE_LOADED);
                ret = 0;
            }
			SDKLogger.normalLog(TAG, "load done. result: " + ret);
		} catch(Throwable t) {
			SDKLogger.normalLog(TAG, "load error. " + t.toString());
			throw t;
		} finally {
			commandManager.destroyCommand(commandInfo);
		}
        return ret;
    }
    /**
     * This method gets the version of an anti-malware engine.
     * 
     * @return - The version of an anti-malware engine.
     * @throws IllegalStateException - It is thrown if an anti-malware engine has not been loaded.
     */
    public String getEngineVersion() {
		SDKCommandManager.CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ANTI_VIRUS.GET_ENGINE_VERSION);
		SDKLogger.normalLog(TAG, "getEngineVersion start.");
        try {
            // Throws before any engine call if the context is not loaded.
            checkEngineState();
            int ret = 0;
            StringBuffer version = new StringBuffer();
            // The engine fills the buffer; its return code is only logged, and the buffer text,
            // possibly empty, is returned either way.
            ret = ENGINE_MANAGER.getEngineVersion(version);
            SDKLogger.normalLog(TAG, "getEngineVersion done, result: " + ret);
            return version.toString();
        } catch(Throwable t) {
            SDKLogger.normalLog(TAG, "getEngineVersion error. " + t.toString());
            throw t;
        } finally {
			commandManager.destroyCommand(commandInfo);
		}
    }
    /**
     * This method gets the signature information which is used by an anti-malware engine to scan.
     * 
     * @return - The signature information.
     * @throws IllegalStateException - It is thrown if an anti-malware engine has not been loaded.
     */
    public String getSignatureVersion() {
		SDKCommandManager.CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ANTI_VIRUS.GET_SIGNATURE_VERSION);
		SDKLogger.normalLog(TAG, "getSignatureVersion start.");
        try {
            checkEngineState();
            int ret = 0;
            StringBuffer version = new StringBuffer();
            // As in getEngineVersion, the return code is only logged and the buffer text is
            // returned whatever it is.
            ret = ENGINE_MANAGER.getSignatureVersion(version);
            SDKLogger.normalLog(TAG, "getSignatureVersion done, result: " + ret);
            return version.toString();
        } catch(Throwable t) {
            SDKLogger.normalLog(TAG, "getSignatureVersion error. " + t.toString());
            throw t;
        } finally {
			commandManager.destroyCommand(commandInfo);
		}
    }
    @Override
    public int getMinSupportedAPILevel() {
		SDKCommandManager.CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ANTI_VIRUS.GET_MIN_SUPPORTED_API_LEVEL);
		SDKLogger.normalLog(TAG, "getMinSupportedAPILevel start.");
        try {
            checkEngineState();
            // The value comes straight from the engine; the checkSupportedAPILevel call in both
            // scan methods is inherited.
            int ret = ENGINE_MANAGER.getMinAPILevel();
            SDKLogger.normalLog(TAG, "getMinSupportedAPILevel done, api level: " + ret);
            return ret;
        } catch(Throwable t) {
            SDKLogger.normalLog(TAG, "getMinSupportedAPILevel error. " + t.toString());
            throw t;
        } finally {
			commandManager.destroyCommand(commandInfo);
		}
    }
    @Override
    public int getMaxSupportedAPILevel() {
		SDKCommandManager.CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ANTI_VIRUS.GET_MAX_SUPPORTED_API_LEVEL);
		SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel start.");
        try {
            checkEngineState();
            int ret = ENGINE_MANAGER.getMaxAPILevel();
            SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel done, api level: " + ret);
            return ret;
        } catch(Throwable t) {
            SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel error. " + t.toString());
            throw t;
        } finally {
			commandManager.destroyCommand(commandInfo);
		}
    }
    @Override
    public Map<String, String> getVersionAll()
            throws IllegalStateException {
		SDKCommandManager.CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ANTI_VIRUS.GET_VERSION_ALL);
		SDKLogger.normalLog(TAG, "getVersionAll start.");
        try {
            checkEngineState();
            // A TreeMap, so callers see the version entries sorted by key.
            Map<String, String> infoList = new TreeMap<String, String>();
            int ret = 0;
            ret = ENGINE_MANAGER.getVersionAll(infoList);
            // A negative engine result gives null instead of a partly filled map.
            if (ret < 0) {
                SDKLogger.normalLog(TAG, "getVersionAll error, result: " + ret);
                return null;
            }
            SDKLogger.normalLog(TAG, "getVersionAll done.");
            return infoList;
        } catch(Throwable t) {
            SDKLogger.normalLog(TAG, "getVersionAll error. " + t.toString());
            throw t;
        } finally {
			commandManager.destroyCommand(commandInfo);
		}
    }
    /**
     * This method scans a specific file or a directory for the list of files.<br>
     * The callback will take action for every single file which is scanned for virus.
     * 
     * @param element - It contains information about a file to be scanned.
     * @see ListScanElement
     * @param callback - It provides the callback function to treat scan-results.
     * @see ListScanCallback
     * @return <ul><li>succeed : 0</li><li>busy error : -3</li></ul>
     * @throws IllegalArgumentException - It is thrown if {@link ListScanElement} or {@link ListScanCallback} instance is null.
     * @throws IllegalStateException - It is thrown if an anti-malware engine has not been loaded.
     * @throws UnsupportedOperationException - It is thrown if you try scans which are not usable by current mode.
     * @throws FileNotFoundException - It is thrown if a directory or a file does not exist.
     */
	public int scan(@NonNull final ListScanElement element, @NonNull final ListScanCallback callback)
            throws FileNotFoundException, IllegalArgumentException, IllegalStateException, UnsupportedOperationException {
		// On success this command outlives the method: the TaskObserver below destroys it when the
		// list scan ends, and the finally destroys it only when ret is not 0.
		SDKCommandManager.CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ANTI_VIRUS.SCAN_LIST);
		SDKLogger.normalLog(TAG, "scan List start.");
		int ret = -1;
        try {
            checkEngineState();
			// Refuses a new list scan while a cancel is still pending, with IllegalStateException
			// rather than a busy code.
			checkTaskPending(TASK_STATE.CANCEL_LIST_SCAN);
			checkSupportedAPILevel();
            if (element == null)
                throw new IllegalArgumentException("Invalid SingleScanElement");
            if (callback == null)
                throw new IllegalArgumentException("Invalid SingleScanCallback");
			// Each operation check below only applies when that operation is disallowed; with
			// every flag allowed the element passes straight to the path check.
			if (!operationManager.isAllowedOperation(SDKOperationManager.OPERATION_FLAG.PUA_SCAN)) {
	            if (element.getScanScope() > SCAN_SCOPE.MALWARE_ONLY)
	                throw new UnsupportedOperationException("PUA scan");
			}
			if (!operationManager.isAllowedOperation(SDKOperationManager.OPERATION_FLAG.SPECIFIED_PATH_SCAN)) {
	            // Any non-null target directory counts as a path scan, even an empty string.
	            if (element.getTargetDirectory() != null)
	                throw new UnsupportedOperationException("Only installed application scan is supported");
			}
			if (!operationManager.isAllowedOperation(SDKOperationManager.OPERATION_FLAG.R_SCAN)) {
	            if (element.isRecursiveScanOn())
	                throw new UnsupportedOperationException("R-Scan");
			}
			if (!operationManager.isAllowedOperation(SDKOperationManager.OPERATION_FLAG.CLOUD_SCAN)) {
	            if (element.getCloudScanType() != CLOUD_SCAN_TYPE.NONE)
	                throw new UnsupportedOperationException("Cloud scan");
			}
            String path = element.getTargetDirectory();
            // An empty or null directory skips the existence check; a non-empty path that does not
            // exist throws FileNotFoundException before any task is set up.
            if (!SDKUtils.isEmptyString(path) && !(new File(path).exists()))
                throw new FileNotFoundException("Cannot found [" + path + "]");
            // initialize returns false when the shared ListScanAsyncTask cannot take a new scan;
            // the observer is the single place that clears LIST_SCAN and destroys the command once
            // the scan ends.
            if (ListScanAsyncTask.initialize(element, callback, new TaskObserver() {
				@Override
				public void done(int result) { 
					SDKLogger.normalLog(TAG, "scan List done.");
					releaseTaskState(TASK_STATE.LIST_SCAN);
					SDKCommandManager.destroyStaticCommand(commandInfo);
				}
			}) == false) {
                // In the busy path the finally destroys the command but leaves LIST_SCAN alone,
                // since that flag belongs to the scan already running.
                ret = SDKResultCode.RET_BUSY;
				SDKLogger.normalLog(TAG, "scan List error, busy.");
                return ret;
            }
            // Before Honeycomb, execute already ran tasks in parallel; from Honeycomb on it runs
            // them one at a time, so the thread pool executor is named to keep the list scan off
            // the serial queue.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ListScanAsyncTask.getInstance().execute(new Void[0]);
            } else {
                ListScanAsyncTask.getInstance().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
            ret = 0;
			SDKLogger.normalLog(TAG, "ListScan started.");
			SDKLogger.normalLog(TAG, "ListScan element information: \n" + element.toString());
			// LIST_SCAN is set only after the task has been started, so no flag is set if
			// validation or startup throws.
			setTaskState(TASK_STATE.LIST_SCAN);
        } catch(Throwable t) {
			SDKLogger.normalLog(TAG, "scan List error. " + t.toString());
			throw t;
		} finally {
			// Only a failed start cleans up here; ret stays -1 when an exception escapes, which
			// releases LIST_SCAN and destroys the command.
			if (ret != 0) {
				if (ret != SDKResultCode.RET_BUSY)
					releaseTaskState(TASK_STATE.LIST_SCAN);

				commandManager.destroyCommand(commandInfo);
			}
		}
        return 0;
    }

    /**
     * This method scans a specified file.
     * 
     * @param element - It contains information about a file to be scanned.
     * @see SingleScanElement
     * @param callback - It provides the callback function to treat scan-results.
     * @see SingleScanCallback
     * @return - It returns whether the execution of scanner is successful.
     * @throws IllegalArgumentException - It is thrown if {@link SingleScanElement} or {@link SingleScanCallback} instance is null.
     * @throws IllegalStateException - It is thrown if an anti-malware engine has not been loaded.
     * @throws FileNotFoundException - It is thrown if a file does not exist.
     * @throws UnsupportedOperationException - It is thrown if you try scans which are not usable by current mode.
     */
    public int scan(@NonNull final SingleScanElement element, @NonNull final SingleScanCallback callback)
            throws IllegalStateException, FileNotFoundException, IllegalArgumentException, UnsupportedOperationException {
		// On success SingleScanRunnable.done destroys this command with destroyStaticCommand; the
		// finally destroys it only when ret is not 0.
		SDKCommandManager.CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ANTI_VIRUS.SCAN_FILE);
		SDKLogger.normalLog(TAG, "scan Single start.");
		int ret = -1;
        try {
            checkEngineState();
			checkSupportedAPILevel();
            if (element == null)
                throw new IllegalArgumentException("Invalid SingleScanElement");
            if (callback == null)
                throw new IllegalArgumentException("Invalid SingleScanCallback");
			if (!operationManager.isAllowedOperation(SDKOperationManager.OPERATION_FLAG.PUA_SCAN)) {			
	            if (element.getScanScope() > SCAN_SCOPE.MALWARE_ONLY)
		               throw new UnsupportedOperationException("PUA scan");
			}	
			if (!operationManager.isAllowedOperation(SDKOperationManager.OPERATION_FLAG.SPECIFIED_PATH_SCAN)) {
	            // When specified path scans are disallowed, only elements that report an installed
	            // application may be scanned.
	            if (!element.isInstalled())
	                throw new UnsupportedOperationException("Only installed application scan is supported");
			}
			if (!operationManager.isAllowedOperation(SDKOperationManager.OPERATION_FLAG.R_SCAN)) {
	            if (element.isRecursiveScanOn())
	                throw new UnsupportedOperationException("R-Scan");
			}
			if (!operationManager.isAllowedOperation(SDKOperationManager.OPERATION_FLAG.CLOUD_SCAN)) {
	            if (element.getCloudScanType() != CLOUD_SCAN_TYPE.NONE)
	                throw new UnsupportedOperationException("Cloud scan");
			}
            String path = element.getTargetPath(); 
            // The target path must exist when scan is called; a later deletion is up to the engine
            // to report.
            if (!(new File(path).exists()))
                throw new FileNotFoundException("Cannot found [" + path + "]");
			// The runnable is queued on this instance's shared PendingTaskThread, so its engine
			// call runs on that thread and not on the caller's.
			ret = pendingTaskThread.execute(null, new SingleScanRunnable(element, callback, commandInfo), null);
            // Only RET_PENDING means the scan was queued; it becomes 0 for the caller, and any
            // other code becomes -1.
            if (ret == SDKResultCode.RET_PENDING) {
                ret = 0;
				SDKLogger.normalLog(TAG, "scan Single started.");
            }
			else {
				SDKLogger.normalLog(TAG, "scan Single failed. ret: " + ret);
				ret = -1;
            }
        } catch(Throwable t) {
            SDKLogger.normalLog(TAG, "scan Single error. " + t.toString());
			throw t;
        } finally {
			if (ret != 0) {
				commandManager.destroyCommand(commandInfo);
			}
		}
        return ret;
    }
	private synchronized boolean hasTaskState(int flag) {	
		 // True only when all bits of flag are set; with state 0x5, hasTaskState(0x4) is true and
		 // hasTaskState(0x2) is false.
		 return (state & flag) == flag;
    }
	/**
	 * Test-and-set under one lock: two callers racing for the same flag cannot both get true,
	 * which is how start, stop and cancel each report RET_BUSY when that task is already pending.
	 */
	private synchronized boolean setTaskState(int flag) {	
		boolean set;

		if (hasTaskState(flag)) {
			set = false;
		}
		else {
	        state |= flag;
			set = true;
		}
		return set;
    }
    private synchronized void releaseTaskState(int taskState) {
        // Clears only the given bits; with state 0x5, releasing LIST_SCAN (0x1) leaves 0x4.
        state &= ~taskState;
    }
	public int startSendingFiles(@Nullable final Handler handler, @NonNull final TaskObserver observer)
			throws IllegalArgumentException, IllegalStateException {
		SDKCommandManager.CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ANTI_VIRUS.SEND_FILES);
		SDKLogger.normalLog(TAG, "startSendingFiles start.");
		int ret = -1;
		try {
			if (observer == null)
				throw new IllegalArgumentException("TaskObserver cannot be null.");	    

			checkEngineState();
			// A second start while SEND_FILES is still set returns RET_BUSY without touching the
			// flag owned by the running send.
			if (!setTaskState(TASK_STATE.SEND_FILES)) {
				SDKLogger.normalLog(TAG, "startSendingFiles busy error.");
				ret = SDKResultCode.RET_BUSY;
				return ret;
			}
			// Created before the task is queued, so a stopSendingFiles call from then on is given
			// this object instead of null.
			taskSendFiles = new PrePendingTaskImpl();
			ret = new PendingTaskThread().execute(null, new PendingTaskThread.TaskRunnable() {
                @Override
                public int execute() {
                	// Runs on the new PendingTaskThread; the handler may be null.
                	return (ENGINE_MANAGER.sendFiles(getBaseContext(), handler));
                }
                @Override
                public void done(int result) { 
					SDKLogger.normalLog(TAG, "startSendingFiles done, ret: " + result);
					// Counting down the lock comes first, so a stop task passed this object can
					// proceed, and the field is then cleared so later stops are not tied to a
					// finished send.
					taskSendFiles.getLock().countDown();
					taskSendFiles = null;
					commandManager.destroyCommand(commandInfo);
					releaseTaskState(TASK_STATE.SEND_FILES);
					// The observer is told last, after the flag is cleared, so it may start
					// another send at once.
					observer.done(result);
                }
            }, null);
			SDKLogger.normalLog(TAG, "startSendingFiles started, ret: " + ret);
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "startSendingFiles error. " + t.toString());
			throw t;
		} finally {
			// Anything other than RET_PENDING means the task never ran, so its done callback will
			// not clean up; here the command is destroyed and SEND_FILES released, except on
			// RET_BUSY where the flag belongs to the running send.
			if (ret != SDKResultCode.RET_PENDING) {
				if (ret != SDKResultCode.RET_BUSY)
					releaseTaskState(TASK_STATE.SEND_FILES);

				commandManager.destroyCommand(commandInfo);
			}
		}

		return ret;
	}
	public int stopSendingFiles(@NonNull final TaskObserver observer)
			throws IllegalArgumentException, IllegalStateException {
		SDKCommandManager.CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ANTI_VIRUS.STOP_SENDING_FILES);
		SDKLogger.normalLog(TAG, "stopSendingFiles start.");
		int ret = -1;
		try {
			if (observer == null)
				throw new IllegalArgumentException("TaskObserver cannot be null.");	    

			checkEngineState();
			if (!setTaskState(TASK_STATE.STOP_SEND_FILES)) {
				SDKLogger.normalLog(TAG, "stopSendingFiles busy error.");
				ret = SDKResultCode.RET_BUSY;
				return ret;
			}
			ret = new PendingTaskThread().execute(null, new PendingTaskThread.TaskRunnable() {
                @Override
                public int execute() {
                    // Runs the engine's stop on a separate PendingTaskThread; the manager is read
                    // from the static field only when the task runs.
                    return ENGINE_MANAGER.stopSendingFiles();
                }
                @Override
                public void done(int result) { 
					SDKLogger.normalLog(TAG, "stopSendingFiles done, ret: " + result);
					commandManager.destroyCommand(commandInfo);
					releaseTaskState(TASK_STATE.STOP_SEND_FILES);
					observer.done(result);
                }
            }, taskSendFiles);
			SDKLogger.normalLog(TAG, "stopSendingFiles started, ret: " + ret);
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "stopSendingFiles error. " + t.toString());
			throw t;
		} finally {
			// As in startSendingFiles, the finally cleans up only when the task was not queued,
			// keeping the flag when another stop owns it.
			if (ret != SDKResultCode.RET_PENDING) {
				if (ret != SDKResultCode.RET_BUSY)
					releaseTaskState(TASK_STATE.STOP_SEND_FILES);

				commandManager.destroyCommand(commandInfo);
			}
		}

		return ret;
    }
    public int getReadyFileCountToSend()
            throws IllegalStateException {
		SDKCommandManager.CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ANTI_VIRUS.GET_READ_FILE_COUNT_TO_SEND);
		SDKLogger.normalLog(TAG, "getReadyFileCountToSend start.");
        try {
            checkEngineState();
		    int ret = ENGINE_MANAGER.getReadyFileCountToSend();
            SDKLogger.normalLog(TAG, "getReadyFileCountToSend ret: " + ret);
            return ret;
        } catch(Throwable t) {
            SDKLogger.normalLog(TAG, "getReadyFileCountToSend error. " + t.toString());
            throw t;
        } finally {
			commandManager.destroyCommand(commandInfo);
		}
    }

    public int setAllowFileSending(@NonNull final SendingFileProperties sendingFileProperties)
            throws IllegalArgumentException, IllegalStateException {
		SDKCommandManager.CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ANTI_VIRUS.SET_ALLOW_FILE_SENDING);
		SDKLogger.normalLog(TAG, "setAllowFileSending start.");
        try {
            // Checked before checkEngineState, so a null argument fails with
            // IllegalArgumentException even if the engine is not loaded.
            if (sendingFileProperties == null) {
                throw new IllegalArgumentException();
            }

            checkEngineState();
		    int ret = ENGINE_MANAGER.setAllowFileSending(sendingFileProperties);
            SDKLogger.normalLog(TAG, "setAllowFileSending ret: " + ret);
            return ret;
        } catch(Throwable t) {
            SDKLogger.normalLog(TAG, "setAllowFileSending error. " + t.toString());
            throw t;
        } finally {
			commandManager.destroyCommand(commandInfo);
		}
    }

    public int cancel(@NonNull final TaskObserver observer)
            throws IllegalStateException, IllegalArgumentException {
		SDKCommandManager.CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ANTI_VIRUS.CANCEL);
		SDKLogger.normalLog(TAG, "cancel start.");
		int ret = -1;
        try {
            if (observer == null)
                throw new IllegalArgumentException("Invalid TaskObserver");

            checkEngineState();
			// CANCEL_LIST_SCAN stays set until the cancel finishes, and while set it makes
			// scan(ListScanElement) throw; a second cancel meanwhile returns RET_BUSY.
			if (!setTaskState(TASK_STATE.CANCEL_LIST_SCAN)) {
				ret = SDKResultCode.RET_BUSY;
				SDKLogger.normalLog(TAG, "cancel error, busy.");
				return ret;
			}
			ret = new PendingTaskThread().execute(null, new PendingTaskThread.TaskRunnable() {
                @Override
                public int execute() {
                    return ENGINE_MANAGER.cancelScanList();
                }
                @Override
                public void done(int result) { 
					SDKLogger.normalLog(TAG, "cancel done, ret: " + result);
					commandManager.destroyCommand(commandInfo);
					releaseTaskState(TASK_STATE.CANCEL_LIST_SCAN);
					observer.done(result);
                }
            }, ListScanAsyncTask.getInstance());
			SDKLogger.normalLog(TAG, "cancel started, ret: " + ret);
        } catch(Throwable t) {
            SDKLogger.normalLog(TAG, "cancel error. " + t.toString());
            throw t;
        } finally {
			// Same cleanup rule as the send methods: only an unqueued cancel is cleaned up here,
			// and RET_BUSY leaves the other cancel's flag set.
			if (ret != SDKResultCode.RET_PENDING) {
				if (ret != SDKResultCode.RET_BUSY)
					releaseTaskState(TASK_STATE.CANCEL_LIST_SCAN);

				commandManager.destroyCommand(commandInfo);
			}
		}
        return ret;
    }

    /**
     * This method print class name
     * 
     * @return - class name 
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
    /**
     * Static, so it holds no reference to an AntiVirus instance and reaches the engine through the
     * static fields; execute runs on the queue thread and done receives its result.
     */
    private static class SingleScanRunnable implements PendingTaskThread.TaskRunnable {
        SingleScanElement element;
        SingleScanCallback callback;
        MalwareInfo malwareInfo;
        SDKCommandManager.CommandInfo commandInfo;
    	
        SingleScanRunnable(SingleScanElement element, SingleScanCallback callback, SDKCommandManager.CommandInfo commandInfo) {
            this.element = element;
            this.callback = callback;
            this.commandInfo = commandInfo;
            // A fresh MalwareInfo per scan, filled in by scanFile and then handed to the callback.
            this.malwareInfo = new MalwareInfo();
        }
        @Override
        public int execute() {
            int ret = -1;
			SDKLogger.normalLog(TAG, "SingleScanRunnable start. ");
            // Guards against the context having been destroyed, for example by unload, between
            // queueing and running; the result is then -1 and done reports an error.
            if (ANTIVIRUS_CONTEXT == null) {
                Log.w(TAG, "AntiVirus cannot be referenced.");
				SDKLogger.normalLog(TAG, "SingleScanRunnable error, AntiVirus cannot be referenced.");
                return ret;
            }
            if (callback == null) {
                Log.w(TAG, "SingleScanCallback cannot be referenced.");
				SDKLogger.normalLog(TAG, "SingleScanRunnable error, SingleScanCallback cannot be referenced.");
                return ret;
            }
			SDKLogger.normalLog(TAG, "SingleScanRunnable element information: \n" + element.toString());
            // The engine's return code is passed unchanged to done; a negative value is treated
            // there as a scan error.
            ret = ENGINE_MANAGER.scanFile(element, malwareInfo);
            return ret;
        }
        @Override
        public void done(int result) {
			SDKLogger.normalLog(TAG, "SingleScanRunnable done, result : " + result);
			// The command is destroyed before the result is logged or the callback runs, so it is
			// closed even if the callback throws.
			SDKCommandManager.destroyStaticCommand(commandInfo);
			if (result < 0) {
				ScanResultLogger.getInstance().writeSingleScanResult(result, element, null);
	            callback.onScanError(result, element);
			}
            else {
                // An empty signature name means nothing was detected, so the logger and callback
                // get null instead of an empty MalwareInfo; a result of 0 with no signature gives
                // onComplete(0, element, null).
                if (SDKUtils.isEmptyString(malwareInfo.getSignatureName()))
                    malwareInfo = null;
                ScanResultLogger.getInstance().writeSingleScanResult(result, element, malwareInfo);
                callback.onComplete(result, element, malwareInfo);
            }
        }
    }
}
