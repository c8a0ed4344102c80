/*
 * Coordinates one process-wide manager. It loads the EngineManager native library, checks and
 * fills the shared symbol table, and hands out three engines (anti-virus, root checker and
 * updater) kept in the static engineMap by ENGINE_ID. initialize() must run first: it sets
 * SDK_MANAGER_CONTEXT, which getInstance(), report() and the instance methods rely on, and
 * unload() clears it again along with engineMap. Reporting has two stages: prepareReport() takes
 * the static lock and builds attach_.zip in the working directory, then report() renames it to
 * attach.zip, sends it through the native side and deletes it. Many entry points create a command
 * record through SDKCommandManager and release it in a finally block, and records still found in
 * the engine history directories when initialize() runs are collected as CrashEngineInfo.
 */
package com.telsarix.enginesdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.telsarix.enginesdk.av.AVSymTable;
import com.telsarix.enginesdk.rc.RCSymTable;
import com.telsarix.enginesdk.up.EngineManagerWrapper;
import com.telsarix.enginesdk.up.UPSymTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;

public class SDKManager extends SDKContext{

	/**
	 * Engine identifiers used as engineMap keys. writeLogPriority writes each one as the ID minus
	 * one, so 1, 2 and 3 become 0, 1 and 2 in the priority file.
	 */
	public static class ENGINE_ID {

		public final static int ANTI_VIRUS  = 0x01;
		public final static int ROOT_CHECKER  = 0x02;
		public final static int UPDATER  = 0x03;
	}

	/**
	 * Entry in engineMap. context stays null until the engine is set up: the constructor does this
	 * for the updater and root checker, and getEngine() does it for the anti-virus engine.
	 * unload() sets context back to null. isDebugMode marks the engine for the priority file.
	 */
	static class Engine {
		SDKContext context = null;
		boolean isDebugMode = false;
		String debugLogPath = null;

		Engine(@NonNull SDKContext context, String path) {
			this.context = context;
			this.isDebugMode = false;
			this.debugLogPath = path;
		}

		/**
		 * Builds an entry with no context. It is used for the anti-virus entry and for the
		 * temporary map built by setDebugMode(Context).
		 */
		Engine(String path) {
			this.debugLogPath = path;
		}

		void setContext(SDKContext context) {
			this.context = context;
		}

		void setDebugMode(boolean isDebugMode) {
			this.isDebugMode = isDebugMode;
		}
	}
	
	private static final String TAG = "SDKManager";
	private static final String MODULE_DIR = "mgr";
	/**
	 * Name of the debug priority file inside the working directory. writeLogPriority rewrites it
	 * and initDebugPriority deletes it.
	 */
	private static final String LOG_PRIORITY = "mgrcfg";
	/**
	 * Archive that report() sends. makeReportAttachment writes the temporary name below, and
	 * prepareSendReport renames it to this name just before sending.
	 */
	private static final String REPORT_ATTACHMENT = "attach.zip";
	private static final String REPORT_ATTACHMENT_TEMP = "attach_.zip";
	private static final String TEMPLATE_PATH = "template/";
	private static final String REPORT_TEMPLATE_PATH = TEMPLATE_PATH + "report.minfo";
	/**
	 * Asset that sendReport extracts before each send. If the extraction returns non-zero, the
	 * send stops with RET_ERR_FILE_WRITE.
	 */
	private static final String REPORT_TEMPLATE_ASSET_PATH = "telsarix/engine/template.zip";
	private static final String APP_INFO_LOG_FILE_NAME = "appInfo.log";
	private static final String INFORMATION_LOG_FILE_NAME = "information.log";
	
	@SuppressLint("UseSparseArrays")
	private final static HashMap<Integer, Engine> engineMap = new HashMap<>();
	/**
	 * Kept so getEngine() can pass the license again when it sets up the updater once more.
	 */
	private final String LICENSE;
	/**
	 * True only while unload() runs. setDebugMode(Context, int[]) refuses to run while it is set.
	 */
	private static boolean isUnloading = false;
	/**
	 * Static lock set by lock() while a report archive is being built. checkEngineState,
	 * prepareSendReport, both unload paths and restoreAll() throw while it is set.
	 */
	private static boolean isBlocked = false;
	private SDKCommandManager commandManager;

	/**
	 * Filled by setCrashEngineInfos during initialize() and cleared by unload(). It is null rather
	 * than an empty array when nothing was found.
	 */
	private static CrashEngineInfo[] crashEngineInfos = null;
	
	/**
	 * Volatile so the double-checked creation in initialize() publishes a fully built manager to
	 * other threads.
	 */
	private static volatile SDKManager SDK_MANAGER_CONTEXT = null;
	
	/**
	 * Set by setDebugMode(Context) so that a later initialize() keeps the priority file instead of
	 * deleting it.
	 */
	private static boolean isForceDebugging = false;

	private static native int native_createST();

	private static native void native_setHandler(Handler handler);
    private static native void native_deleteHandler();
	private static native int native_getVersion(int kind, StringBuffer buf);
	/**
	 * native_sendReport receives the SMTPClientProperties, and any non-zero return is treated as a
	 * failure. native_cancelReport is called from the network observer in sendReport.
	 */
	private static native int native_sendReport(Object obj);
	private static native int native_cancelReport();

	static {
		// The library must load before createSymTable(), because that method calls
		// native_createST(). A failure in either step ends class initialization with an error, and
		// the class can then no longer be used.
		System.loadLibrary("EngineManager");
		createSymTable();
	}

	/**
	 * Returns false at once if the static lock is already held. Otherwise it sets isBlocked and
	 * sets the state lock on every loaded engine, skipping entries with no context. If any loaded
	 * engine is not runnable, unlock() releases everything, including locks set earlier in this
	 * pass, and false is returned. The class monitor is held first, then engineMap's monitor.
	 */
	private static synchronized boolean lock() {

		if (!isManagerLocked()) {
			isBlocked = true;
		} else {
			return false;
		}

		synchronized (engineMap) {
			for (Integer key : engineMap.keySet()) {

				final Engine engine = engineMap.get(key);
				final SDKContext context = engine.context;

				if (null == context)
					continue;

				if (!context.isRunnable()) {
					unlock();
					return false;
				}

				context.setStateLock(true);
			}

			return true;
		}
	}

	/**
	 * Clears the state lock on every loaded engine. isBlocked is reset in finally, so the static
	 * lock is released even if one setStateLock call throws.
	 */
	private static synchronized void unlock() {
		synchronized (engineMap) {
			try {
				for (Integer key : engineMap.keySet()) {
					final Engine engine = engineMap.get(key);
					final SDKContext context = engine.context;

					if (null == context)
						continue;

					context.setStateLock(false);
				}
			} finally {
				isBlocked = false;
			}
		}
	}

	private static boolean isManagerLocked() {
		return isBlocked;
	}

	/**
	 * Runs from the static initializer, and a non-null ST.n means the table already exists. ST.n
	 * gets 101 slots that the four set() calls must fill. The first null slot found fails class
	 * loading, and the native copy is built only after that check. If native_createST() returns a
	 * negative value, ST.n is reset to null before throwing.
	 */
	private static void createSymTable() throws ExceptionInInitializerError {
		if (ST.n != null)
			return;

		ST.n = new String[101];

		try {
			SymTable.set();
			AVSymTable.set();
			RCSymTable.set();
			UPSymTable.set();
		} catch (Throwable tr) {
			throw new ExceptionInInitializerError(tr);
		}

		for (int i = 0; i < 101; ++i) {
			if (ST.n[i] == null) {
				throw new ExceptionInInitializerError("ST.n[" + i + "] is null");
			}
		}

		if (native_createST() < 0) {
			ST.n = null;
			throw new ExceptionInInitializerError("Fail to create native table");
		}
	}

	/**
	 * Removes the whole debug log directory. makeReportAttachment calls this only after every
	 * archive step has returned zero.
	 */
	private static void deleteDebugLog(Context context) {
		SDKUtils.delete(new File(getDebugLogDirectory(context)));
	}

    private static void deleteHandler() {
        native_deleteHandler();
    }
    
	/**
	 * History directory of the manager itself: the command log directory plus "mgr".
	 * setCrashEngineInfos deletes the whole command log directory, and this path lies inside it.
	 */
	protected static String getCommandHistoryPath(@NonNull Context context) {
		return getCommandLogDirectory(context) + MODULE_DIR;
	}
	
	/**
	 * Turns each command file into a CrashInfo holding its command ID and request time. Files for
	 * which SDKCommandManager returns no info are skipped, so the list can be shorter than files
	 * or empty.
	 */
	private static CrashEngineInfo getCrashInfo(
            @IntRange(from = ENGINE_ID.ANTI_VIRUS, to = ENGINE_ID.UPDATER)int engineID, @NonNull File [] files){
	    
	    SDKCommandManager.CommandInfo commandInfo = null;
	    final ArrayList<CrashEngineInfo.CrashInfo> commandList = new ArrayList<CrashEngineInfo.CrashInfo>();
	    
	    for (File file : files) {
	        commandInfo = SDKCommandManager.getCommandInfo(file);
	        if (commandInfo != null) {
	            commandList.add(
	                    new CrashEngineInfo.CrashInfo(commandInfo.commandID, commandInfo.requestTime));
	        }
	    }

	    return new CrashEngineInfo(engineID, commandList);
	}
	
	/**
	 * Returns null when initialize() found no leftover command files, and also after unload(). The
	 * stored array itself is returned.
	 */
	public static synchronized CrashEngineInfo[] getCrashedEngineInfo() {
		return crashEngineInfos;
	}
	
	protected static String getDebugLogPath(@NonNull Context context) {
		return getDebugLogDirectory(context);
	}

	/**
	 * Throws until initialize() has finished, and throws again after unload() clears the
	 * singleton.
	 */
	public static SDKManager getInstance() throws IllegalStateException {
		if (SDK_MANAGER_CONTEXT == null)
			throw new IllegalStateException("SDKManager was not initialized.");

		return SDK_MANAGER_CONTEXT;
	}
	
	private static String getLogPriority(Context context) {
		return getWorkingDirectory(context) + File.separator + LOG_PRIORITY;
	}
	
	private static String getReportTemplatePath(@NonNull Context context) {
		return getWorkingDirectory(context) + REPORT_TEMPLATE_PATH;
	}

	private static String getReportingAttachmentPath(@NonNull Context context) {
		return getWorkingDirectory(context) + REPORT_ATTACHMENT_TEMP;
	}
	
	private static String getSendingAttachmentPath(@NonNull Context context) {
		return getWorkingDirectory(context) + REPORT_ATTACHMENT;
	}
	
	/**
	 * Asks the native side to fill the buffer for kind 5 and returns its text. The native return
	 * code is not examined.
	 */
	static String getVersion() {
		StringBuffer buf = new StringBuffer();
		native_getVersion(5, buf);
		return buf.toString();
	}

	/**
	 * True only when the log file exists in the debug log directory. Any error while building or
	 * checking the path counts as no log.
	 */
	public static synchronized boolean hasDebugLog(@NonNull Context context) {
		try {
			if (new File(getDebugLogPath(context) + File.separator + LOG_FILE_NAME).exists())
				return true;
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return false;
	}

	/**
	 * Deletes the priority file so that engines start without debug priorities. initialize() skips
	 * this step after setDebugMode(Context) has set isForceDebugging.
	 */
	static void initDebugPriority(Context context) {
		File priority = new File(getLogPriority(context));
		priority.delete();
	}
	
	public static void initialize(@NonNull Context context, @NonNull String license) throws
            IllegalArgumentException, IOException, JSONException, InstantiationException,
            SDKVerify.IntegrityException, SDKVerify.InvalidDataException {

        // Creates the manager at most once. A later call returns without doing anything, even with
        // a different license. The check is repeated under engineMap's monitor so that concurrent
        // callers build only one instance.
        if (SDK_MANAGER_CONTEXT == null) {
			synchronized (engineMap) {
				if (SDK_MANAGER_CONTEXT == null) {
					try {
						// Forces android.os.AsyncTask to load here. A failure is only printed, and
						// initialization goes on.
						Class.forName("android.os.AsyncTask");
					} catch (Throwable tr) {
						tr.printStackTrace();
					}

					// The logger is set up first so that every later step, including a failing
					// one, can write to the normal log.
					SDKLogger.initialize(SDKContext.getNormalLogDirectory(context) + LOG_FILE_NAME);

					// Write the app info to its own log, one line per entry
					String appInfos = InformationGetter.getAppInfo(context);
					String[] infos = appInfos.split("\n");
					boolean isAppend = false;

					for (String appInfo : infos) {
						SDKLogger.instantLog(SDKContext.getLogDirectory(context) + APP_INFO_LOG_FILE_NAME, TAG, appInfo, isAppend);
						isAppend = true;
					}

					// The license is checked only after the app info log is written, so an empty
					// license still leaves that log behind.
					if (SDKUtils.isEmptyString(license)) {
						throw new IllegalArgumentException("License cannot be empty.");
					}

					// Without forced debugging, any priority file left from an earlier run is
					// dropped.
					if (!isForceDebugging)
						initDebugPriority(context);

					// Must run before the static INITIALIZE command is created. It deletes the
					// whole command log directory, and that directory contains the manager's own
					// history path.
					setCrashEngineInfos(context);
					SDKCommandManager.CommandInfo commandInfo = SDKCommandManager.createStaticCommand(
                            SDKCommand.MANAGER.INITIALIZE, SDKManager.getCommandHistoryPath(context));

					// A missing command record only causes a warning. The finally block below
					// still passes it, as null, to destroyStaticCommand.
					if (commandInfo == null) {
						Log.w(TAG, "Cannot create static command.");
					}

					SDKLogger.normalLog(TAG, "Initialize start.");

					try {
						// If the constructor throws, SDK_MANAGER_CONTEXT is never assigned, so a
						// later call can try again.
						SDK_MANAGER_CONTEXT = new SDKManager(context, license);

						ConnectivityChangeReceiver.registerBroadcastReceiver(SDK_MANAGER_CONTEXT.getBaseContext());

						OSInformation.setInformation(context, EngineManagerWrapper.getCurrentABI());

						// File verification runs after the manager is built and the receiver is
						// registered. On failure the singleton is reset, so getInstance() throws
						// again.
						if (!new SDKVerify().verifyFiles(SDKVerify.SDK_INIT_FILES)) {
							SDK_MANAGER_CONTEXT = null;
							throw new SDKVerify.InvalidDataException("Invalid code.prod/EngineManager for SDK initialize");
						}

						SDKLogger.normalLog(TAG, "Initialize done.");
					} catch (Throwable tr) {
						SDKLogger.normalLog(TAG, "Initialize error. " + tr.toString());

						// Logged and rethrown unchanged. The finally block releases the command
						// record on every path.
						throw tr;
					} finally {
						SDKCommandManager.destroyStaticCommand(commandInfo);
					}
				}
			}
        }
    }
	
	public static void initialize(@NonNull Context context, @NonNull String license, @Nullable OptionElement option) throws
			IllegalArgumentException, IOException, JSONException, InstantiationException,
			SDKVerify.IntegrityException, SDKVerify.InvalidDataException {

		// The option is stored only when no manager exists yet and no option was set before. The
		// first one given is kept until unload() clears OptionElement.INSTANCE. After that, the
		// call behaves like initialize(context, license).
		if (SDK_MANAGER_CONTEXT == null && OptionElement.INSTANCE == null) {
			OptionElement.INSTANCE = option;
		}

		initialize(context, license);
	}

	/**
	 * Builds attach_.zip in the working directory. It includes the updater's sdcard log path and
	 * leaves out each engine's report exclusions and the template directory. An existing
	 * attach.zip is excluded so it is not packed into the new archive. The file hash info and
	 * information.log are written first so they exist when the archive is made. The first non-zero
	 * step result is returned, and debug logs are deleted only when every step returned zero.
	 */
	private static int makeReportAttachment(Context context) {
		int result;

		ArrayList<String> includePaths = new ArrayList<String>();
		includePaths.add(Updater.getSuarezLogPathInSdcard(context));
		ArrayList<String> excludePaths = new ArrayList<String>();
		excludePaths.addAll(Arrays.asList(AntiVirus.getExclusionsFromReports()));
		excludePaths.addAll(Arrays.asList(RootChecker.getExclusionsFromReports()));
		excludePaths.addAll(Arrays.asList(Updater.getExclusionsFromReports()));
		excludePaths.add(TEMPLATE_PATH);
		final ArrayList<String> excludeFiles = new ArrayList<String>();
		excludeFiles.add(REPORT_ATTACHMENT);

		AntiVirus.createFileHashInfo(context);

		InformationLog.make(context, getLogDirectory(context) + INFORMATION_LOG_FILE_NAME);

		AttachmentMaker attMaker = new AttachmentMaker(context, getWorkingDirectory(context) + REPORT_ATTACHMENT_TEMP);

		if ((result = attMaker.includeDirs(includePaths)) != 0)
			return result;

		if ((result = attMaker.excludeDirs(excludePaths)) != 0)
			return result;

		if ((result = attMaker.excludeFiles(excludeFiles)) != 0)
			return result;

		if ((result = attMaker.makeAttachment()) != 0) {
			return result;
		} else {
			deleteDebugLog(context);
			return result;
		}
	}

	/**
	 * Recreates the priority file with one line of the form "<id - 1> 3" for each engine whose
	 * isDebugMode is set. For example, anti-virus and updater in debug mode give "0 3" and "2 3",
	 * and no flagged engine gives an empty file. Returns false if deleting, creating or opening
	 * the file throws. If a write throws, the file is deleted again so no partial file remains.
	 */
	private static boolean writeLogPriority(Context context,
                                            HashMap<Integer, Engine> engines) {

		boolean isSuccess = false;
		File priority = new File(getLogPriority(context));

		FileOutputStream out = null;

		try {
			priority.delete();

			priority.createNewFile();

			out = new FileOutputStream(priority);
		} catch (Throwable tr) {
			tr.printStackTrace();
			return false;
		}

		try {
			final Set<Integer> keys = engines.keySet();

			for (Integer key : keys) {
				if (engines.get(key).isDebugMode) {
					String priorityWrite = (key.intValue() - 1) + " 3\n";
					// The byte count equals the string length because the line holds only ASCII
					// digits, a space and a newline.
					out.write(priorityWrite.getBytes(), 0, priorityWrite.length());
					out.flush();
				}
			}
			isSuccess = true;
		} catch (Throwable tr) {
			tr.printStackTrace();
		} finally {
			try {
				out.close();
			} catch (Throwable tr) {
				tr.printStackTrace();
            }
            
			if (!isSuccess) {
				priority.delete();
			}
		}

		return isSuccess;
	}

	/**
	 * Returns RET_BUSY without starting anything when a command is in progress or the static lock
	 * cannot be taken. Otherwise the archive is built on a PendingTaskThread, and the static lock
	 * stays held until done() runs, so report() and the manager calls that check the lock throw
	 * until then. The return value is whatever PendingTaskThread.execute returns.
	 */
	public static synchronized int prepareReport(@NonNull final Context context,
                                                 @NonNull final TaskObserver observer) {
		int result = SDKResultCode.RET_BUSY;

		if (context == null || observer == null)
			throw new IllegalArgumentException("Input parameter cannot be null.");

		if (SDKCommandManager.getCommandsCount() > 0)
			return result;

		// The lock is taken after the command count check, so a busy return at that check leaves
		// nothing to release.
		if (!lock())
			return result;

		return new PendingTaskThread().execute(null, new PendingTaskThread.TaskRunnable() {

			@Override
			public int execute() {
				return makeReportAttachment(context);
			}

			@Override
			public void done(int result) {
				// Unlocks before notifying, so the observer can call report() straight away
				// without hitting the static lock.
				unlock();
				observer.done(result);
			}

		}, null);
	}
	
	/**
	 * Runs the same checks as prepareReport, but builds the archive on the calling thread while
	 * the class monitor is held, and returns its result directly.
	 */
	static synchronized int prepareReportSync(@NonNull final Context context) {
		int result = SDKResultCode.RET_BUSY;
		
		if (context == null)
			throw new IllegalArgumentException("Input parameter cannot be null.");
		
		if (SDKCommandManager.getCommandsCount() > 0)
			return result;

		if (!lock())
			return result;

		result = makeReportAttachment(context);
		unlock();
		
		return result;
	}
	
	private static int prepareSendReport(@NonNull Context context, @NonNull SMTPClientProperties prop) {
		// An existing sending attachment means a report is still in progress
		int result = SDKResultCode.RET_BUSY;

		// Returns 0 only after moving attach_.zip to attach.zip. When attach.zip already exists,
		// nothing is renamed and RET_BUSY comes back. Throws while the static lock is held, and
		// also when neither file exists, which means no archive has been prepared.
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null.");
		}

		if (SDKUtils.isEmptyString(prop.recipient)) {
			throw new IllegalArgumentException("Invalid recipient. Recipient cannot be empty.");
		}

		if (isManagerLocked()) {
			throw new IllegalStateException("Cannot report, the attachment is making...");
		}

		if (SDK_MANAGER_CONTEXT != null) {
			// States 66560 and 66304 are the ones that unload() and restoreAll() set while they
			// work. Without a singleton, no state check is made.
			int engineState = SDK_MANAGER_CONTEXT.getState();

			if (engineState == 66560
					|| engineState == 66304) {
				return SDKResultCode.RET_BUSY;
			}
		}

		final File sendAttachment = new File(getSendingAttachmentPath(context));

		if (!sendAttachment.exists()) {
			final File reportingAttachment = new File(getReportingAttachmentPath(context));

			if (!reportingAttachment.exists()) {
				throw new IllegalStateException("Cannot report, the attachment does not exist.");
			}

			// A failed rename returns RET_INTERNAL_ERROR and leaves attach_.zip where it was.
			if (!reportingAttachment.renameTo(sendAttachment)) {
				return SDKResultCode.RET_INTERNAL_ERROR;
			}

			result = 0;
		}

		return result;
	}

	public static synchronized int report(@NonNull final Context context, @NonNull String recipient,
										  @IntRange(from = 0, to = 1)
							  	 		  final int networkType, @Nullable final TaskObserver observer) throws IllegalArgumentException, IllegalStateException {

		// Builds the SMTP properties from the recipient and the working, template and attachment
		// paths, then lets prepareSendReport stage the archive. A negative result from the
		// preparation is returned as is. Otherwise sendReport runs on a PendingTaskThread, and the
		// observer, if one was given, receives its result.
		final SMTPClientProperties smtps = new SMTPClientProperties.Builder(context)
			.setRecipient(recipient).setWorkPath(getWorkingDirectory(context))
			.setTemplatePath(getReportTemplatePath(context))
			.setAttachmentPath(getSendingAttachmentPath(context)).build();

		int result = prepareSendReport(context, smtps);

		if (!(result >= 0))
			return result;

		return new PendingTaskThread().execute(SDK_MANAGER_CONTEXT, new PendingTaskThread.TaskRunnable() {
			@Override
			public int execute() {
				return sendReport(context, networkType, smtps);
			}

			@Override
			public void done(int result) {
				if (observer != null)
					observer.done(result);
			}

		}, null);
	}
	
	static synchronized int reportSync(@NonNull final Context context, @NonNull ReportData data, 
			@IntRange(from = 0, to = 1) final int networkType) {
		
		// Synchronous form of report() that also carries the issue ID and issuer from ReportData.
		// sendReport runs on the calling thread while the class monitor is held.
		final SMTPClientProperties smtps = new SMTPClientProperties.Builder(context)
			.setRecipient(data.recipient)
			.setIssueID(data.issueID)
			.setIssuer(data.issuer)
			.setWorkPath(getWorkingDirectory(context))
			.setTemplatePath(getReportTemplatePath(context))
			.setAttachmentPath(getSendingAttachmentPath(context)).build();

		int result = prepareSendReport(context, smtps);

		if (!(result >= 0))
			return result;
		
		return sendReport(context, networkType, smtps);
	}
	
	/**
	 * Deletes every entry in the engines' working directory except the normal log directory, which
	 * the filter matches by absolute path; every plain file is accepted. A failed delete sets the
	 * result to -1, but the loop goes on with the remaining entries. If the directory is missing
	 * or cannot be listed, listFiles returns null and 0 is returned.
	 */
	private static int restore(Context context) {
		File[] dirs;
		int result = 0;

		final String normalLogPath = new File(SDKContext.getLogDirectory(context)).getAbsolutePath();

		final FilenameFilter engineFilter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				File f = new File(dir.getAbsolutePath() + File.separator + filename);
				return f.isDirectory()? !f.getAbsolutePath().equals(normalLogPath) : true;
			}
		};
		
		String workingPath = context.getFilesDir().getAbsolutePath() + WORKING_DIR_OF_ENGINE;
		
		if ((dirs = new File(workingPath).listFiles(engineFilter)) != null) {
			for (int i = 0, count = dirs.length; i < count; ++i) {
				if (SDKUtils.delete(dirs[i]))
					continue;
				
				result = -1;
			}
		}
		
		return result;
	}
	
	/**
	 * Works with or without an initialized manager. With one, it delegates to the instance
	 * restoreAll(), which unloads the engines first. Without one, it deletes the working files
	 * directly. The RESTORE_STATIC command is created before the null check and released in
	 * finally.
	 */
	public static synchronized int restoreAll(@NonNull final Context context) throws IllegalArgumentException {
        int result;
        SDKCommandManager.CommandInfo commandInfo =
                SDKCommandManager.createStaticCommand(SDKCommand.MANAGER.RESTORE_STATIC,
                        SDKManager.getCommandHistoryPath(context));
        
        SDKLogger.normalLog(TAG, "restoreAll static start."); 

        try {
            if (context == null) {
                throw new IllegalArgumentException("Application cannot be null.");
            }

            if (SDK_MANAGER_CONTEXT != null) {
                result = SDK_MANAGER_CONTEXT.restoreAll();
                SDKLogger.normalLog(TAG, "restoreAll static done. result : " + result);
                return  result;
            }

            result = restore(context);
            SDKLogger.normalLog(TAG, "restoreAll static done, result: " + result);
        } catch (Throwable tr) {
            SDKLogger.normalLog(TAG, "restoreAll static error. " + tr.toString());

            throw tr;
        } finally {
            SDKCommandManager.destroyStaticCommand(commandInfo);
        }

        return result;
	}
	
	/**
	 * Extracts the mail template, guards a Wi-Fi-only send against network changes, and calls
	 * native_sendReport. A non-zero native code is logged in hex and returned as
	 * RET_INTERNAL_ERROR. The attachment is deleted in finally on every path, including the early
	 * returns, so a retry needs a new prepareReport.
	 */
	private static int sendReport(Context context, final int networkType, final SMTPClientProperties prop) {
		int result;
		ConnectivityChangeReceiver.Observer nwObserver = null;
		try {
			if (SDKUtils.extractFromAsset(context, REPORT_TEMPLATE_ASSET_PATH) != 0) {
				Log.w(TAG, "Cannot create report mail template.");
				return SDKResultCode.RET_ERR_FILE_WRITE;
			}
			
			// Only TYPE_WIFI adds a check: the send stops with RET_NETWORK_NOT_SUPPORTED_TYPE when
			// Wi-Fi is not the connected network. Any other networkType sends without a network
			// check.
			if (networkType == ConnectivityManager.TYPE_WIFI) {
				if (SDKUtils.getConnectedNetworkType(context) != ConnectivityManager.TYPE_WIFI) {
					Log.w(TAG, "Sending report mail is failed, current network type (" + 
							SDKUtils.getConnectedNetworkType(context) + ").");
					return SDKResultCode.RET_NETWORK_NOT_SUPPORTED_TYPE;
				}
				
				// Cancel the report when the network type changes while sending
				nwObserver = new ConnectivityChangeReceiver.Observer()  {
					@Override
					public void update(int currentNetworkType) {
						if (currentNetworkType != networkType)
							native_cancelReport();
					}
				};
				
				ConnectivityChangeReceiver.register(nwObserver);
			}
			
			if ((result = native_sendReport(prop)) != 0) {
				Log.w(TAG, "Sending report mail is failed (" + Integer.toHexString(result) + ").");
				result = SDKResultCode.RET_INTERNAL_ERROR;
			}
			
			if (nwObserver != null)
				ConnectivityChangeReceiver.remove(nwObserver);
		} finally {
			SDKUtils.delete(new File(prop.attachmentPath));
		}
		
		return result;
	}

	/**
	 * Maps each engine ID to its history directory. A plain file found at that path is deleted. A
	 * directory holding command files yields one CrashEngineInfo for that engine. For example, two
	 * command files under the updater's path and none elsewhere give a one-element array for
	 * ENGINE_ID.UPDATER with up to two CrashInfo entries. Afterwards the whole command log
	 * directory is removed.
	 */
	private static void setCrashEngineInfos(@NonNull Context context){

		final HashMap<Integer, String> historyPaths = new HashMap<Integer, String>();
		final ArrayList<CrashEngineInfo> crashEngineList = new ArrayList<CrashEngineInfo>();
		File [] crashFiles = null;

		historyPaths.put(ENGINE_ID.ANTI_VIRUS, AntiVirus.getCommandHistoryPath(context));
		historyPaths.put(ENGINE_ID.ROOT_CHECKER, RootChecker.getCommandHistoryPath(context));
		historyPaths.put(ENGINE_ID.UPDATER, Updater.getCommandHistoryPath(context));
		
		for (Integer engineID : historyPaths.keySet()) {
			final File crashedPath = new File(historyPaths.get(engineID));
			
			if (crashedPath.exists()) {
				if (!crashedPath.isDirectory()) {
					crashedPath.delete();
					continue;
				} else {
					// Command files left in the history directory are collected as crash info
					crashFiles = crashedPath.listFiles(SDKCommandManager.COMMAND_NAME_FILTER);
					if (crashFiles != null && crashFiles.length > 0) {
						crashEngineList.add(getCrashInfo(engineID.intValue(), crashFiles));
						continue;
					} 
				}
			}
		}

		SDKUtils.delete(new File(getCommandLogDirectory(context)));

		if (crashEngineList.size() == 0){
			crashEngineInfos = null;
		} else{
			crashEngineInfos = new CrashEngineInfo[crashEngineList.size()];
			crashEngineInfos = crashEngineList.toArray(crashEngineInfos);
		}
	}
	
	/**
	 * Turns on debug output for all three engines without needing an initialized manager. A
	 * temporary map of three flagged entries gives a priority file with lines for IDs 0, 1 and 2.
	 * The method then points the logger at the debug log file and sets isForceDebugging, so the
	 * next initialize() keeps the file. Returns RET_ERR_FILE_WRITE if the file cannot be written.
	 */
	static synchronized int  setDebugMode(@NonNull Context context) throws IllegalArgumentException {
		HashMap<Integer, Engine> engines = new HashMap<Integer, Engine>();
		
		engines.put(Integer.valueOf(ENGINE_ID.UPDATER), 
				new Engine(Updater.getDebugLogPath(context)));
		
		engines.put(Integer.valueOf(ENGINE_ID.ANTI_VIRUS), 
				new Engine(AntiVirus.getDebugLogPath(context)));
		
		engines.put(Integer.valueOf(ENGINE_ID.ROOT_CHECKER), 
				new Engine(RootChecker.getDebugLogPath(context)));
		
		if (context == null) {
			throw new IllegalArgumentException("Invalid Application Context.");
		}
		
		Set<Integer> keys = engines.keySet();
		
		for (Integer key : keys) {
			engines.get(key).setDebugMode(true);
		}
		
		if (!writeLogPriority(context, engines)) {
			return SDKResultCode.RET_ERR_FILE_WRITE;
		}

		SDKLogger.setDebugLog(getDebugLogDirectory(context) + LOG_FILE_NAME);

		isForceDebugging = true;
		
		return 0;
	}
	
	/**
	 * Enable debug log console.
	 * 
	 * @param context
	 *			 Application context (can not be null).
	 * @param debugEngineIDs
	 *			 An set of Debug Engine ID (Can not be null)
	 *
	 * @return Zero on success or error code on failure.
	 * @throws IllegalArgumentException
	 */
	public static int setDebugMode(@NonNull final Context context, @NonNull final int [] debugEngineIDs) throws IllegalArgumentException{

		// Needs initialize() first, because engineMap is empty before it and every ID would be
		// rejected. Flags only build up: nothing here clears isDebugMode, so {1} followed later by
		// {3} rewrites the file with both "0 3" and "2 3". IDs are flagged one at a time, so an
		// invalid ID later in the array leaves the earlier ones flagged without the file being
		// rewritten.
		if (isUnloading) {
			throw new IllegalStateException("SDKManager is Unloading.");
		}
		
		synchronized (engineMap) {
		
			if (context == null) {
				throw new IllegalArgumentException("Invalid Application Context.");
			}

			if (debugEngineIDs == null || debugEngineIDs.length == 0) {
				throw new IllegalArgumentException("Empty Debug Engine ID Set.");
			} else {
				for (int engineID : debugEngineIDs) {
					Engine engine = engineMap.get(engineID);
					if (engine == null) {
						throw new IllegalArgumentException("Invalid Debug Engine ID: " + engineID); 
					} else {
						engine.setDebugMode(true);
					}
				}
			}
			
			if (!writeLogPriority(context, engineMap)) {
				return SDKResultCode.RET_ERR_FILE_WRITE;
			}
		}
		
		SDKLogger.setDebugLog(getDebugLogDirectory(context) + LOG_FILE_NAME);
		
		return 0;
	}
	
	public static void setHandler(@NonNull Handler handler) throws IllegalArgumentException {
		// A null handler is rejected before it reaches the native side.
		if (handler == null) {
			throw new IllegalArgumentException("Handler cannot be null.");
		}

		native_setHandler(handler);
	}
	
	private SDKManager(@NonNull Context context, String license) throws 
            IllegalArgumentException, IOException, JSONException, InstantiationException,
            SDKVerify.IntegrityException {
		// State 65792 is held while the constructor runs, and STATE_LOADED is set at the end.
		// Verification is set up for the current ABI before any engine is touched. If
		// RootChecker.setContext throws, the updater that was already set up is destroyed before
		// rethrowing. Only the updater and root checker entries get a context here.
		super(context);
		
		setState(65792);

		SDKVerify.initialize(context, EngineManagerWrapper.getCurrentABI());

		Updater.setContext(context, license);

		try {
			RootChecker.setContext(context);
		} catch (Exception e) {
			Updater.destroy();
			throw e;
		}
		
		engineMap.put(Integer.valueOf(ENGINE_ID.UPDATER), 
				new Engine(Updater.getInstance(), Updater.getDebugLogPath(context)));
		
		engineMap.put(Integer.valueOf(ENGINE_ID.ANTI_VIRUS), 
				new Engine(AntiVirus.getDebugLogPath(context)));
		
		engineMap.put(Integer.valueOf(ENGINE_ID.ROOT_CHECKER), 
				new Engine(RootChecker.getInstance(), RootChecker.getDebugLogPath(context)));

		this.LICENSE = license;

		commandManager = new SDKCommandManager(this);
		
		setState(STATE.STATE_LOADED);
	}
	
	/**
	 * The checks run in this order: missing singleton, then the static report lock, then this
	 * context's own lock or a state other than loaded.
	 */
	private void checkEngineState() throws IllegalStateException {
		if (SDK_MANAGER_CONTEXT == null) {
			throw new IllegalStateException("SDKManager was not initialized.");
		} else if (isManagerLocked()) {
			throw new IllegalStateException("SDKManager Context is static-locked.");
		} else if (isLocked() || !isLoaded()) {
			throw new IllegalStateException("SDKManager Context is not runnable. state: "
					+ Integer.toHexString(getState()));
		}
	}
	
	@Override
	protected String getCommandHistoryPath() {
		return getCommandHistoryPath(getBaseContext());
	}
	
	/**
	 * Get engine instance which is loaded from SDK. 
	 * @param engineID
	 *         If you want to get engine(Updater = {@link ENGINE_ID#UPDATER} 
	 *         or AntiVirus = {@link ENGINE_ID#ANTI_VIRUS}), You have to input 
	 *         ENGINE_ID.XXX(SDKManager.ENGINE_ID.UPDATER = 3, SDKManager.ENGINE_ID.ANTI_VIRUS = 1).
	 * @return
	 *         Return SDKContext is loaded from SDK.
	 * @throws IllegalArgumentException
	 *         If an invalid engine ID is requested.
	 * @throws IOException
	 *         When I/O error occurs, these methods will throw this exception. 
	 * @throws IllegalStateException
	 *         If one of this SDKContext's subclasses is requested when 
	 *         SDKManager is not initialized or not be runnable. 
	 *         
	 */
	public synchronized SDKContext getEngine(
            @IntRange(from = ENGINE_ID.ANTI_VIRUS, to = ENGINE_ID.UPDATER) int engineID) throws
            IllegalStateException, IOException, IllegalArgumentException, JSONException,
            InstantiationException {

		// An engine that already has a context is returned as is, after its debug option is
		// refreshed (root checker and updater only). Otherwise its context is set up, the
		// anti-virus files are verified, and load() is called. A verification failure, an
		// IntegrityException or a negative load() result returns null and leaves the entry empty,
		// so a later call tries again. The entry keeps a context only after a successful load.
		SDKContext context = null;
        SDKCommandManager.CommandInfo commandInfo =
                commandManager.createCommand(SDKCommand.MANAGER.GET_ENGINE);

        SDKLogger.normalLog(TAG, "getEngine start, engineID: " + engineID);

		try {
			if (SDK_MANAGER_CONTEXT == null) {
				throw new IllegalStateException("SDKManager was not initialized.");
            }

			checkEngineState();
			
			synchronized (engineMap) {
				if (!engineMap.keySet().contains(engineID)) {
					throw new IllegalArgumentException("Invalid Engine ID is requested.");
				}
				
				Engine engine = engineMap.get(engineID);

				if (engine.context != null) {
					if (engineID == ENGINE_ID.ROOT_CHECKER) {
						((RootChecker)engine.context).setDebugOption();
					} else if (engineID == ENGINE_ID.UPDATER) {
						((Updater)engine.context).setDebugOption();
					}

					SDKLogger.normalLog(TAG, "getEngine already loaded, engineID: " + engineID);
					return engine.context;
				}

				context = null;
				final SDKVerify verifier = new SDKVerify();

				switch (engineID) {
					case ENGINE_ID.ANTI_VIRUS:
						AntiVirus.setContext(getBaseContext());
						
						if (!verifier.verifyFiles(SDKVerify.GET_AV_ENGINE_FILES)) {
							// The instance created by setContext is destroyed when its files fail
							// verification.
							AntiVirus.getInstance().destroy();
							return null;
						}

						context = AntiVirus.getInstance();
						break;
					case ENGINE_ID.ROOT_CHECKER:
						try {
							RootChecker.setContext(getBaseContext());
						} catch(SDKVerify.IntegrityException e) {
							return null;
						}
						
						context = RootChecker.getInstance();
						break;
	
					case ENGINE_ID.UPDATER:
						try {
							Updater.setContext(getBaseContext(), LICENSE);
						} catch(SDKVerify.IntegrityException e) {
							return null;
						}
						
						context = Updater.getInstance();
						break;
	
					default:
						throw new IllegalArgumentException("Invalid Engine ID is requested.");
				}

				// A failed load leaves the entry without a context.
				if (context.load() < 0) {
					SDKLogger.normalLog(TAG, "getEngine loading failed, engineID: " + engineID);
					return null;
				}

				engine.setContext(context);

				SDKLogger.normalLog(TAG, "getEngine done, engineID: " + engineID);
			}
		} catch (Throwable tr) {
			SDKLogger.normalLog(TAG, "getEngine error. " + tr.toString());

			throw tr;
		} finally {
			commandManager.destroyCommand(commandInfo);
		}

        return context;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMaxSupportedAPILevel() throws IllegalStateException {
		// Lowest maximum among the loaded engines. For example, engines reporting 30 and 28 give
		// 28. With no engine loaded, the result stays Integer.MAX_VALUE.
		int apiLevel = Integer.MAX_VALUE;
        SDKCommandManager.CommandInfo commandInfo =
                commandManager.createCommand(SDKCommand.MANAGER.GET_MAX_SUPPORTED_API_LEVEL);

        SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel start.");

		try {
			checkEngineState();
			
			synchronized (engineMap) {
				for (Integer key : engineMap.keySet()) {
					final Engine engine = engineMap.get(key);
					final SDKContext context = engine.context;
					
					if (context == null)
						continue;
					
					int supportedAPILevel = context.getMaxSupportedAPILevel();
					if (supportedAPILevel < apiLevel)
						apiLevel = supportedAPILevel;
				}

				SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel done. api level: " + apiLevel);
			}
		} catch (Throwable tr) {
			SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel error. " + tr.toString());

			throw tr;
		} finally {
			commandManager.destroyCommand(commandInfo);
		}

		return apiLevel;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMinSupportedAPILevel() throws IllegalStateException {
		// Highest minimum among the loaded engines, starting from
		// SDKConstants.SUPPORTED_MIN_API_LEVEL. A value of zero or less from any engine is
		// returned at once. If the floor were 21 and the engines reported 23 and 26, the result
		// would be 26.
		int apiLevel = SDKConstants.SUPPORTED_MIN_API_LEVEL;
        SDKCommandManager.CommandInfo commandInfo =
                commandManager.createCommand(SDKCommand.MANAGER.GET_MIN_SUPPORTED_API_LEVEL);

        SDKLogger.normalLog(TAG, "getMinSupportedAPILevel start.");

		try {
			checkEngineState();

			synchronized (engineMap) {
				for (Integer key : engineMap.keySet()) {
					final Engine engine = engineMap.get(key);
					final SDKContext context = engine.context;
					
					if (context == null)
						continue;
					
					int supportedAPILevel = context.getMinSupportedAPILevel();
					if (supportedAPILevel <= 0) {
						return supportedAPILevel;
					} else if (supportedAPILevel > apiLevel)
						apiLevel = supportedAPILevel;
				}

				SDKLogger.normalLog(TAG, "getMinSupportedAPILevel done. api level: " + apiLevel);
			}
		} catch (Throwable tr) {
			SDKLogger.normalLog(TAG, "getMinSupportedAPILevel error. " + tr.toString());

			throw tr;
		} finally {
			commandManager.destroyCommand(commandInfo);
		}

        return apiLevel;
	}
	
	@Override
	protected String getModuleName() {
		return TAG;
	}

    @Override
	public Map<String, String> getVersionAll() throws IllegalStateException {
		// Merges each loaded engine's map into a TreeMap. Keys come back sorted, and an engine
		// visited later overwrites a duplicate key. Engines that return null are skipped.
		TreeMap<String, String> versionList = new TreeMap<String, String>();
        SDKCommandManager.CommandInfo commandInfo =
                commandManager.createCommand(SDKCommand.MANAGER.GET_VERSION_ALL);

        SDKLogger.normalLog(TAG, "getVersionAll start.");

		try {
			checkEngineState();

			synchronized (engineMap) {
				for (Integer key : engineMap.keySet()) {
					final Engine engine = engineMap.get(key);
					final SDKContext context = engine.context;
					
					if (context == null)
						continue;
					
					Map<String, String> versions = context.getVersionAll();
					
					if (versions == null)
						continue;
					
					versionList.putAll(versions);
				}

				SDKLogger.normalLog(TAG, "getVersionAll done.");
			}
		} catch (Throwable tr) {
			SDKLogger.normalLog(TAG, "getVersionAll error. " + tr.toString());

			throw tr;
		} finally {
			commandManager.destroyCommand(commandInfo);
		}

		return versionList;
	}
	
	@Override
	protected int load() {
		// The manager has nothing of its own to load, so this always reports success.
		return 0;
	}
	
	/**
	 * Sets state 66304 while files are deleted and STATE_RESTORED when done, and treats that as already
	 * restored. If the unload step succeeds, the manager is torn down, and initialize() is needed
	 * again afterwards.
	 */
	public int restoreAll() throws IllegalStateException {
        // isAlreadyUnloaded() is checked before unloadAll(), so a manager already torn down goes
        // straight to the file deletion; unloadAll() would throw there because the singleton is
        // null. An unloadAll() result below zero stops with RET_UNLOAD_FAILED, and isLoadable()
        // must still hold before anything is deleted.
        SDKCommandManager.CommandInfo commandInfo =
                commandManager.createCommand(SDKCommand.MANAGER.RESTORE);

        SDKLogger.normalLog(TAG, "restoreAll start.");

		try {
			if (isManagerLocked()) {
				throw new IllegalStateException("SDKManager was locked. Cannot restore.");
			}

			int curState = getState();

			if (curState == STATE.STATE_RESTORED) {
				SDKLogger.normalLog(TAG, "restoreAll already done.");
				return 0;
			}
			
			if (!isAlreadyUnloaded() && unloadAll() < 0) {
				SDKLogger.normalLog(TAG, "restoreAll error, unload failed.");
				return SDKResultCode.RET_UNLOAD_FAILED;
			}
			
			if(!isLoadable()) {
				throw new IllegalStateException("Cannot restore. SDKManager loadable state: " + isLoadable());
			}
	
			setState(66304);
			
			if (restore(getBaseContext()) < 0) {
				SDKLogger.normalLog(TAG, "restoreAll error, restore failed.");

				setState(curState);
				return -1;
			}
			
			setState(STATE.STATE_RESTORED);

			SDKLogger.normalLog(TAG, "restoreAll done.");
		} catch (Throwable tr) {
			SDKLogger.normalLog(TAG, "restoreAll error. " + tr.toString());

			throw tr;
		} finally {
			commandManager.destroyCommand(commandInfo);
		}

		return 0;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
	
	@Override
	protected int unload() throws IllegalStateException {
		// Runs under engineMap's monitor with isUnloading set and the state at 66560, which
		// prepareSendReport treats as busy. Engines go down in a fixed order: anti-virus, then
		// root checker after stopCheck(), then updater after cancel(). Of the cancel results, only
		// RET_UP_CANCEL_FAIL_IN_ARM_TRANSLATOR counts as a failure. Each engine that unloads has
		// its context cleared even if another fails, so a retry skips it. On any failure the
		// earlier state is restored and RET_UNLOAD_FAILED is returned.
		boolean isSuccess = true;
		
		synchronized (engineMap) {
			isUnloading = true;
			
			int curState = getState();
			
			setState(66560);
			
			try {
				// A missing map entry throws here, and the catch below handles it as an unload
				// failure.
				AntiVirus av = (AntiVirus)engineMap.get(Integer.valueOf(ENGINE_ID.ANTI_VIRUS)).context;
				
				if (av != null && !av.isAlreadyUnloaded()) {
					if (av.unload() < 0) {
						isSuccess = false;
					} else {
						engineMap.get(Integer.valueOf(ENGINE_ID.ANTI_VIRUS)).setContext(null);
					}
				}
				
				RootChecker rc = (RootChecker)engineMap.get(Integer.valueOf(ENGINE_ID.ROOT_CHECKER)).context;
				
				if (rc != null && !rc.isAlreadyUnloaded()) {
					rc.stopCheck();
					
					if (rc.unload() < 0) {
						isSuccess = false;
					} else {
						engineMap.get(Integer.valueOf(ENGINE_ID.ROOT_CHECKER)).setContext(null);
					}
				}

			  	Updater updater = (Updater)engineMap.get(Integer.valueOf(ENGINE_ID.UPDATER)).context;

			  	if (updater != null && !updater.isAlreadyUnloaded()) {
			  	    if (updater.cancel() == SDKResultCode.RET_UP_CANCEL_FAIL_IN_ARM_TRANSLATOR) {
		                  isSuccess = false;
		              } else if (updater.unload() < 0) {
		                  isSuccess = false;
		              } else {
		                  engineMap.get(Integer.valueOf(ENGINE_ID.UPDATER)).setContext(null);
		              }
			  	}
			} catch (Throwable tr) {
				tr.printStackTrace();
				setState(curState);
				isUnloading = false;
				return SDKResultCode.RET_UNLOAD_FAILED;
			}
	
			if (!isSuccess) {
				setState(curState);
				isUnloading = false;
				return SDKResultCode.RET_UNLOAD_FAILED;
			}
			
			ConnectivityChangeReceiver.unregisterBroadcastReceiver(getBaseContext());
			
			setState(STATE.STATE_UNLOADED);
			
			OptionElement.INSTANCE = null;
			
			crashEngineInfos = null;
			
			// After this the class holds no manager, and getInstance() throws until initialize()
			// runs again.
			engineMap.clear();
			SDK_MANAGER_CONTEXT = null;
			
			SDKLogger.release();
            
			isUnloading = false;
		}
		
		return 0;
	}

	/**
	 * Synchronous unload used by restoreAll(). It returns 0 when already unloaded and RET_BUSY
	 * while a task is pending, and throws when the state allows neither.
	 */
	private int unloadAll() throws IllegalStateException {
		if (SDK_MANAGER_CONTEXT == null) {
			throw new IllegalStateException("SDKManager was not initialized.");
		}

		if (isAlreadyUnloaded()) {
			return 0;
		} else if (isPending()) {
			return SDKResultCode.RET_BUSY;
		} else if (!isRunnable()) {
			throw new IllegalStateException("SDKManager Context is not runnable. state: "
					+ Integer.toHexString(getState()));
		}

		return unload();
	}
	
	/**
	 * Unload all engines which are loaded from SDK.
	 * 
	 * @throws IllegalArgumentException
	 *           when the observer is null.
	 * @throws IllegalStateException
	 *           when the Manager was not initialized, is locked
	 *           or is not runnable.
	 */
	public int unloadAll(@NonNull final TaskObserver observer) throws IllegalArgumentException,
            IllegalStateException {

        // Runs the same state checks as the private unloadAll() plus the static lock check, but
        // unload() itself runs on a PendingTaskThread and the observer gets its result in done().
        // The observer is not called for the early returns, whose result comes back directly.
        final SDKCommandManager.CommandInfo commandInfo =
                commandManager.createCommand(SDKCommand.MANAGER.UNLOAD);

        int result = -1;

        SDKLogger.normalLog(TAG, "UnloadAll start.");

        try {
            if (observer == null) {
                throw new IllegalArgumentException("Invalid TaskObserver");
            }

            if (SDK_MANAGER_CONTEXT == null) {
                throw new IllegalStateException("SDKManager was not initialized.");
            } else if (isManagerLocked()) {
                throw new IllegalStateException("SDKManager is locked. Cannot unload.");
            } else if (isAlreadyUnloaded()) {
                // Already unloaded counts as success, and STATE_UNLOADED is set again.
                setState(STATE.STATE_UNLOADED);
                SDKLogger.normalLog(TAG, "UnloadAll already unloaded.");

                result = 0;
                return 0;
            } else if (isPending()) {
                SDKLogger.normalLog(TAG, "UnloadAll failed - busy error.");

                result = SDKResultCode.RET_BUSY;
                return SDKResultCode.RET_BUSY;
            } else if (!isRunnable()) {
                throw new IllegalStateException("SDKManager Context is not runnable. state: "
                        + Integer.toHexString(getState()));
            }

            result = new PendingTaskThread().execute(SDKManager.this,
                    new PendingTaskThread.TaskRunnable() {
                @Override
                public int execute() {
                    return SDKManager.this.unload();
                }

                @Override
                public void done(int result) {
                    SDKLogger.normalLog(TAG, "Unload done, result: " + result);
                    SDKCommandManager.destroyStaticCommand(commandInfo);
                    observer.done(result);
                }
		    }, null);

            SDKLogger.normalLog(TAG, "UnloadAll pending task result: " + result);
        } catch (Throwable tr) {
            SDKLogger.normalLog(TAG, "Unload error. " + tr.toString());

            throw tr;
        } finally {
            // A result of 1 means the pending task owns the command and releases it when done
            if (result != SDKResultCode.RET_PENDING) {
                SDKCommandManager.destroyStaticCommand(commandInfo);
            }
        }

        return result;
    }
}
