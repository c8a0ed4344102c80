package com.telsarix.enginesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.telsarix.enginesdk.SDKCommandManager.CommandInfo;
import com.telsarix.enginesdk.rc.EngineManagerWrapper;
import com.telsarix.enginesdk.rc.HookingCheckCallback;
import com.telsarix.enginesdk.rc.RootCheckCallback;
import com.telsarix.enginesdk.rc.RootCheckElement;
import com.telsarix.enginesdk.rc.RootCheckInfo;
import com.telsarix.enginesdk.rc.RootCheckSetting;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;

/**
 * <p>
 * RootChecker checks the user's device for rooting, hooking, attached debuggers
 * and virtual machines by using its native engine and rule database.</p>
 *
 * <p>
 * <b>Initialization</b> <br>
 * To use RootChecker, you should load its context (<code>RootChecker.setContext</code>) first. 
 * It extracts the RootChecker components, verifies their integrity and loads them.
 * Otherwise, it throws an exception according to the failure.</p>
 *
 * <p>
 * <b>Checking</b> <br>
 * RootChecker can be specified in terms of the scope of detection.
 * The default scope is <code>RootChecker.CHECK_SCOPE.DEFAULT</code> (value: 7).
 * <ul>
 * <li><code>ROOTING</code>: checks whether the device is rooted (1).</li>
 * <li><code>HOOKING</code>: checks whether a hooking framework is loaded and
 * other related possible hooking attempts are made (6).</li>
 * <li><code>VM</code>: checks whether the device is a virtual machine (8).</li>
 * <li><code>DEBUGGER</code>: checks whether a debugger is attached or active debugging is made (16).</li>
 * </ul></p>
 *
 * <p>
 * RootChecker uses a thread queue for executing the rooting check jobs,
 * so <code>#startCheck</code> runs asynchronously.</p>
 *
 * <p>
 * <a id="checkinterval"></a>
 * <b>How to set the checking interval</b><br>
 * An interval of 0 runs a one-time check. A repeated check requires a checking interval in seconds.
 * The minimum value is <code>RootChecker.INTERVAL_MIN</code> (5 seconds) and
 * the maximum value is <code>RootChecker.INTERVAL_MAX</code> (600 seconds).</p>
 */
public class RootChecker extends SDKContext {

	/**
	 * RootChecker options.
	 * <ul>
	 * <li><code>RootChecker.OPTION_FILE</code>: to check the device using file list.</li>
	 * <li><code>RootChecker.OPTION_SYSTEM</code>: to check system properties.</li>
	 * <li><code>RootChecker.OPTION_PROCESS</code>: to check the device using process state information.</li>
	 * <li><code>RootChecker.OPTION_APPLICATION</code>: to check the installed application list.</li>
	 * <li><code>RootChecker.OPTION_CALLSTACK</code>: to check the application stacks.</li>
	 * <li><code>RootChecker.OPTION_MOUNT</code>: to check the device file system mount areas.</li>
	 * <li><code>RootChecker.OPTION_PROPERTY</code>: to check the device properties.</li>
	 * <li><code>RootChecker.OPTION_VM</code>: to check if running on the VM.</li>
	 * <li><code>RootChecker.OPTION_DEBUGGER</code>: to check whether a debugger is attached.</li>
	 * <li><code>RootChecker.OPTION_NONE</code>: No option</li>
	 * </ul>
	 */
	public final static int OPTION_NONE = 0, OPTION_FILE = 0x1, OPTION_SYSTEM = 0x2,
			OPTION_PROCESS = 0x4, OPTION_APPLICATION = 0x8, OPTION_CALLSTACK = 0x10,
			OPTION_MOUNT = 0x40, OPTION_PROPERTY = 0x20, OPTION_VM = 0x80,
			OPTION_DEBUGGER = 0x100;

	/**
	 * Sits far above every public OPTION bit (the highest is 0x100), so OR-ing it in never
	 * collides; load() passes OPTION_INIT | OPTION_CALLSTACK = 0x10000010.
	 */
	protected final static int OPTION_INIT = 0x10000000;

	/**
	 * For specifying the scope of the rooting detection information.
	 */
	public static class CHECK_SCOPE {

		/** default value for the scope of the rooting detection (rooting and hooking). */
		public final static int DEFAULT = 0x7;

		/** for checking rooting. */
		public final static int ROOTING = 0x1;

		/** for checking hooking (hooking rule set and hooking expansion). */
		public final static int HOOKING = 0x6;

		/** for checking debugger. */
		public final static int DEBUGGER = 0x10;

		/** for checking vm. */
		public final static int VM = 0x8;

		/** for checking hooking rule set. */
		protected final static int HOOKING_RULE = 0x2;

		/** for checking hooking expansion. */
		protected final static int HOOKING_EXPANSION = 0x4;
	}

	/**
	 * Detection result types.
	 */
	public static class DETECTED_TYPE {

		/** for rooting detection. */
		public static final int DETECTED_ROOTING = 0x1;

		/** for hooking detection. */
		public static final int DETECTED_HOOKING = 0x2;

		/** for vm detection. */
		public static final int DETECTED_VM = 0x4;

		/** for debugger detection. */
		public static final int DETECTED_DEBUGGER = 0x8;
	}


	/**
	 * LIB_NAME is both the extraction target in the constructor's file map and the tail of
	 * ENGINE_PATH, so the two must stay in step or loadEngine gets a path that was never written.
	 */
	static final String LIB_NAME = "librcengine.so";
	static final String PACKED_LIB_NAME = "librcengine";
	static final String MODULE_DIR = "rc";
	static final String RULE_FILE_NAME = "rootchecker.rcd";

	/**
	 * The minimum value of the checking repeating interval.
	 * @see #startCheck(RootCheckElement, RootCheckCallback)
	 */
	public final static int INTERVAL_MIN = 0x5; /* 5 sec. */

	/**
	 * The maximum value of the checking repeating interval.
	 * @see #startCheck(RootCheckElement, RootCheckCallback)
	 */
	public final static int INTERVAL_MAX = 0x258; /* 10 min. */

	/**
	 * Empty, so getExclusionsFromReports() returns a zero-length array, never null.
	 */
	static final String[] REPORT_EXCLUSION_DIRS = {
	};

	private static final String TAG = RootChecker.class.getSimpleName();

	/**
	 * Both statics are volatile for the double-checked lock in setContext; destroy() clears both,
	 * after which every public call fails in checkEngineState.
	 */
	private static volatile RootChecker ROOTCHECKER_CONTEXT = null;
	private static volatile EngineManagerWrapper ENGINE_MANAGER = null;
	private SDKCommandManager commandManager;

	/**
	 * The state is set before initialize runs and replaced only at the end, so an exception from
	 * initialize or the wrappers leaves the first value in place.
	 */
	private RootChecker(@NonNull Context context) throws IOException, JSONException {
		super(context);
		setState(0x10100);

		final String ABI_TYPE = EngineManagerWrapper.getCurrentABI();
		final String MODULE_DIR_PREFIX = "telsarix/engine/" + File.separator;
		final String ENGINE_FILE = MODULE_DIR_PREFIX + ABI_TYPE + File.separator + PACKED_LIB_NAME;

		// Keys are asset paths; the engine maps to LIB_NAME, while the rule file maps to null
		// instead of a new name.
		Map<String, String> srcFileMap = new HashMap<String, String>();
		srcFileMap.put(ENGINE_FILE, LIB_NAME);
		srcFileMap.put(MODULE_DIR_PREFIX + RULE_FILE_NAME, null);

		this.initialize(srcFileMap);
		// ENGINE_MANAGER is static, so each construction replaces the wrapper for the whole class.
		ENGINE_MANAGER = new EngineManagerWrapper(this);
		this.ENGINE_PATH = LOCAL_WORKING_DIR + LIB_NAME;

		this.pendingTaskThread = new PendingTaskThread();
		commandManager = new SDKCommandManager(this);

		setState(STATE.STATE_INITIALIZED);
	}

	private final String ENGINE_PATH;
	
	/**
	 * Throws unless setContext has stored an instance and this context is unlocked and runnable;
	 * the message carries the state in hex.
	 */
	private void checkEngineState() throws IllegalStateException {
		if (null == ROOTCHECKER_CONTEXT) {
			throw new IllegalStateException("RootChecker was not initialized.");
		}

		if (this.isLocked() || !this.isRunnable()) {
			throw new IllegalStateException("RootChecker Context is not runnable. state: " + Integer.toHexString(this.getState()));
		}
	}

	/**
	 * Creates and loads the RootChecker context once, after verifying the integrity of the engine files.
	 */
	static void setContext(@NonNull Context context) throws IllegalArgumentException, IOException, JSONException,
			SDKVerify.IntegrityException {
		// Double-checked locking: the unsynchronized test skips the lock once loaded, the inner
		// test stops two threads from both building an instance.
		if (null == ROOTCHECKER_CONTEXT) {
			synchronized (RootChecker.class) {
				if (null == ROOTCHECKER_CONTEXT) {
					// A static command is used because this instance's commandManager does not
					// exist yet; the finally releases it on every path, including throws.
					CommandInfo commandInfo = SDKCommandManager.createStaticCommand(SDKCommand.ROOT_CHECKER.INITIALIZE,
							getCommandHistoryPath(context));
					try {
						// Assigned before verification and loading because load() and
						// checkEngineState both refuse to run while this field is null.
						ROOTCHECKER_CONTEXT = new RootChecker(context);

						// On failed verification both statics are cleared before throwing, so a
						// later setContext call starts from scratch.
						if (!new SDKVerify().verifyFiles(SDKVerify.GET_RC_ENGINE_FILES)) {
							getInstance().destroy();
							throw new SDKVerify.IntegrityException("rcengine/rootchecker.rcd integrity check has failed");
						}

						// On an engine failure load() has already cleared both statics; this also
						// clears the context for any other negative result.
						if (ROOTCHECKER_CONTEXT.load() < 0) {
							ROOTCHECKER_CONTEXT = null;
							throw new IOException("Failed to load RootChecker.");
						}
					} finally {
						SDKCommandManager.destroyStaticCommand(commandInfo);
					}
				}
			}
		}
	}

	public static void setHookingCheckCallback(@NonNull HookingCheckCallback callback) {
		RootCheckSetting.setCallback(callback);
	}

	@Override
	protected String getCommandHistoryPath() {
		return getCommandHistoryPath(this.getBaseContext());
	}

	protected static String getCommandHistoryPath(@NonNull Context context) {
		return SDKContext.getCommandLogDirectory(context) + java.io.File.separator + MODULE_DIR;
	}

	protected static String getDebugLogPath(@NonNull Context context) {
		return SDKContext.getDebugLogDirectory(context)+ java.io.File.separator + MODULE_DIR;
	}

	protected static String[] getExclusionsFromReports() {
		return REPORT_EXCLUSION_DIRS;
	}

	/**
	 * @return the engine version
	 * @throws java.lang.IllegalStateException if the engine has been unloaded.
	 */
	public String getEngineVersion() {
		// Every public getter follows one pattern: create a command, check state, call the engine,
		// log and rethrow any Throwable unchanged, and release the command in finally.
		CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ROOT_CHECKER.GET_ENGINE_VERSION);
		SDKLogger.normalLog(TAG, "getEngineVersion start.");

		try {
			this.checkEngineState();

			StringBuffer buffer = new StringBuffer();
			// The result code is only logged; the buffer is returned as filled even when the code
			// is negative.
			int result = ENGINE_MANAGER.getEngineVersion(buffer);
			SDKLogger.normalLog(TAG, "getEngineVersion done, result: " + result);

			return buffer.toString();
		} catch (Throwable e) {
			SDKLogger.normalLog(TAG, "getEngineVersion error. " + e.toString());
			throw e;
		} finally {
			commandManager.destroyCommand(commandInfo);
		}
	}

	/* (non-Javadoc)
	 * @see com.telsarix.enginesdk.SDKContext#getMaxSupportedAPILevel()
	 */
	@Override
	public int getMaxSupportedAPILevel() {
		CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ROOT_CHECKER.GET_MAX_SUPPORTED_API_LEVEL);
		SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel start.");

		try {
			this.checkEngineState();
			int result = ENGINE_MANAGER.getMaxAPILevel();
			SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel done, result: " + result);
			return result;
		} catch (Throwable e) {
			SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel error. " + e.toString());
			throw e;
		} finally {
			commandManager.destroyCommand(commandInfo);
		}
	}

	/* (non-Javadoc)
	 * @see com.telsarix.enginesdk.SDKContext#getMinSupportedAPILevel()
	 */
	@Override
	public int getMinSupportedAPILevel() {
		CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ROOT_CHECKER.GET_MIN_SUPPORTED_API_LEVEL);
		SDKLogger.normalLog(TAG, "getMinSupportedAPILevel start.");

		try {
			this.checkEngineState();
			int result = ENGINE_MANAGER.getMinAPILevel();
			SDKLogger.normalLog(TAG, "getMinSupportedAPILevel done, api level: " + result);
			return result;
		} catch (Throwable e) {
			SDKLogger.normalLog(TAG, "getMinSupportedAPILevel error. " + e.toString());
			throw e;
		} finally {
			commandManager.destroyCommand(commandInfo);
		}
	}

	@Override
	protected String getModuleName() {
		return TAG;
	}

	/**
	 * @return the rule file version
	 * @see #getEngineVersion
	 */
	public String getSignatureVersion() {
		CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ROOT_CHECKER.GET_SIGNATURE_VERSION);
		SDKLogger.normalLog(TAG, "getSignatureVersion start.");

		try {
			this.checkEngineState();

			StringBuffer buffer = new StringBuffer();
			int result = ENGINE_MANAGER.getSignatureVersion(buffer);
			SDKLogger.normalLog(TAG, "getSignatureVersion done, result: " + result);

			return buffer.toString();
		} catch (Throwable e) {
			SDKLogger.normalLog(TAG, "getSignatureVersion error. " + e.toString());
			throw e;
		} finally {
			commandManager.destroyCommand(commandInfo);
		}
	}

	/* (non-Javadoc)
	 * @see com.telsarix.enginesdk.SDKContext#getVersionAll()
	 */
	@Override
	public Map<String, String> getVersionAll() throws IllegalStateException {
		CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ROOT_CHECKER.GET_VERSION_ALL);
		SDKLogger.normalLog(TAG, "getVersionAll start.");

		try {
			this.checkEngineState();
			Map<String, String> map = new TreeMap<String, String>();
			int result = ENGINE_MANAGER.getVersionAll(map);
			// A negative engine result returns null rather than throwing, so callers must handle
			// both null and IllegalStateException.
			if (result < 0) {
				SDKLogger.normalLog(TAG, "getVersionAll error, result: " + result);
				return null;
			}

			SDKLogger.normalLog(TAG, "getVersionAll done.");
			return map;
		} catch (Throwable e) {
			SDKLogger.normalLog(TAG, "getVersionAll error. " + e.toString());
			throw e;
		} finally {
			commandManager.destroyCommand(commandInfo);
		}
	}

	/**
	 * @return 0 if the engine has been successfully loaded, -300 if loading the engine failed
	 */
	@Override
	protected int load() {
		CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ROOT_CHECKER.LOAD);
		SDKLogger.normalLog(TAG, "load start.");

		int result = -1;
		try {
			if (null == ROOTCHECKER_CONTEXT) {
				throw new IllegalStateException("RootChecker Context was not initialized.");
			}

			// Repeated loads are no-ops that return 0.
			if (isRunnable()) {
				SDKLogger.normalLog(TAG, "already loaded.");
				return 0;
			}

			if (!isLoadable()) {
				throw new IllegalStateException("RootChecker is not loadable.");
			}

			// Kept so a failed load can restore the state it started from.
			int oldState = getState();
			setState(0x10200);

			int ret = ENGINE_MANAGER.loadEngine(ENGINE_PATH, getBaseContext().getPackageCodePath());
			if (ret < 0) {
				// destroy() clears both statics, so this instance is unusable afterwards and
				// setContext must run again.
				destroy();
				setState(oldState);
				result = SDKResultCode.RET_LOAD_FAILED;
			} else {
				// Must be set before the check below, because startCheckSync calls
				// checkEngineState and would throw while the context is not runnable.
				setState(STATE.STATE_LOADED);

				// Runs one synchronous check right after loading; its result is only logged and
				// load still returns 0.
				RootCheckElement element = new RootCheckElement.Builder(this.getBaseContext())
							.setOptions(RootChecker.OPTION_INIT | RootChecker.OPTION_CALLSTACK)
							.build();

				RootCheckInfo checkInfo = new RootCheckInfo();
				ret = ROOTCHECKER_CONTEXT.startCheckSync(element, checkInfo);
				SDKLogger.normalLog(TAG, "hooking result check, result: " + ret + " ruleID = "+ checkInfo.getRuleID());

				result = 0;
			}
			SDKLogger.normalLog(TAG, "load done, result: " + result);
		} catch (Throwable e) {
			SDKLogger.normalLog(TAG, "load error. " + e.toString());
			throw e;
		} finally {
			commandManager.destroyCommand(commandInfo);
		}

		return result;
	}

	protected int setDebugOption() {
		return ENGINE_MANAGER.setDebugOption();
	}

	/**
	 * Starts detecting the device rooting.
	 *
	 * <p>RootChecker runs asynchronously. You can check the result via the <code>RootCheckCallback.onCheck()</code>.
	 * An element with an interval of 0 runs a one-time check; otherwise the check is repeated
	 * after each interval until {@link #stopCheck()} is called, which also stops a previous repeated check.</p>
	 *
	 * @param element the RootChecker check element.
	 * @param callback       the callback of the rooting check
	 * @return 0 if the check has been started, -1 otherwise
	 */
	public int startCheck(@NonNull RootCheckElement element, @NonNull RootCheckCallback callback)
		throws IllegalArgumentException, IllegalStateException, UnsupportedOperationException {
			CommandInfo commandInfo;
			int result = -1;

			// The command ID is chosen from the interval before validation, so a rejected call
			// still creates and then releases a command.
			if (element.getInterval() == 0) {
				commandInfo = commandManager.createCommand(SDKCommand.ROOT_CHECKER.START_CHECK);
				SDKLogger.normalLog(TAG, "one-time check start.");
			} else {
				commandInfo = commandManager.createCommand(SDKCommand.ROOT_CHECKER.START_CHECK_REPEAT);
				SDKLogger.normalLog(TAG, "repeat check start.");
			}

			try {
				if (null == element) {
					throw new IllegalArgumentException("Invalid RootCheckElement");
				}

				if (null == callback) {
					throw new IllegalArgumentException("Invalid RootCheckCallback");
				}

				this.checkEngineState();

				this.checkSupportedAPILevel();

				// PendingTaskThread.execute returning 1 means the task was queued; it is mapped to
				// 0 below, and any other value to -1.
				if (element.getInterval() == 0) {   //one-time check
					result = pendingTaskThread.execute(null, new RCRunnable(element, callback, commandInfo), null);
				} else {
					// Stops any earlier repeat task first, so at most one repeating check is live
					// per instance.
					this.stopCheck();
					this.repeatRunnable = new RCRepeatRunnable(element, callback, commandInfo);
					result = pendingTaskThread.execute(null, this.repeatRunnable, null);
				}

				if (result == SDKResultCode.RET_PENDING) {
					result = 0;
					SDKLogger.normalLog(TAG, "checking...");
				} else {
					SDKLogger.normalLog(TAG, "checking failed. ret: " + result);
					result = -1;
				}

			} catch (Exception e) {
				e.printStackTrace();
				SDKLogger.normalLog(TAG, "check error. " + e.toString());
				return -1;
			} finally{
				// On success the command now belongs to the runnable: one-time runs release it in
				// done(), repeat runs in sendOnStop(). Only failed starts release it here.
				if (result != 0) {
					commandManager.destroyCommand(commandInfo);
				}
			}

			return result;
	}

	protected int startCheckSync(@NonNull RootCheckElement element, RootCheckInfo info)
			throws IllegalArgumentException, IllegalStateException, UnsupportedOperationException {
		int ret = -1;
		if (null == element) {
			throw new IllegalArgumentException("Invalid RootCheckElement");
		}

		// Synchronous checks run on the caller's thread and cannot repeat, so a non-zero interval
		// is rejected.
		if (element.getInterval() != 0) {
			throw new IllegalArgumentException("Interval must be 0 for synchronized check.");
		}

		CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ROOT_CHECKER.START_CHECK);
		SDKLogger.normalLog(TAG, "synchronized check start.");

		try {
			this.checkEngineState();
			this.checkSupportedAPILevel();

			// Falls back to a static command when the manager returned none, so the finally always
			// has a command to release.
			if (commandInfo == null) {
				commandInfo = SDKCommandManager.createStaticCommand(SDKCommand.ROOT_CHECKER.START_CHECK,
						getCommandHistoryPath(element.getContext()));
			}

			// Returns the engine's code. If an exception is thrown, ret stays -1 and the exception
			// is logged, not rethrown.
			ret = ENGINE_MANAGER.check(element, info);

		} catch (Exception e) {
			e.printStackTrace();
			SDKLogger.normalLog(TAG, "check error. " + e.toString());
		}finally{
			commandManager.destroyCommand(commandInfo);
		}
		return ret;
	}

	/**
	 * Stops detecting the device rooting. It is valid for the repeatable task detection.
	 * @throws java.lang.IllegalStateException if the engine has been unloaded.
	 */
	public void stopCheck() throws IllegalStateException, UnsupportedOperationException {
		this.checkEngineState();

		// Without a repeat task this only logs; one-time checks cannot be stopped once queued.
		if (null != repeatRunnable) {
			CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ROOT_CHECKER.STOP_CHECK);
			SDKLogger.normalLog(TAG, "send a stop check command.");
			repeatRunnable.sendOnStop(commandInfo);
			repeatRunnable = null;
		} else {
			SDKLogger.normalLog(TAG, "Already check stopped.");
		}
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}

	/**
	 * @return 0 if the engine has been unloaded, -301 if unloading the engine failed
	 */
	@Override
	protected int unload() {
		CommandInfo commandInfo = commandManager.createCommand(SDKCommand.ROOT_CHECKER.UNLOAD);
		SDKLogger.normalLog(TAG, "unload start.");

		int result = -1;
		try {
			// When the engine is already unloaded, only the context field is cleared and 0 is
			// returned.
			if (isAlreadyUnloaded()) {
				setState(STATE.STATE_UNLOADED);
				ROOTCHECKER_CONTEXT = null;
				SDKLogger.normalLog(TAG, "already unloaded.");
				return 0;
			}

			int oldState = getState();
			setState(0x10400);

			// On failure the old state is restored and the statics are kept, so unload can be
			// retried.
			int ret = ENGINE_MANAGER.unloadEngine();
			if (ret < 0) {
				setState(oldState);
				result = SDKResultCode.RET_UNLOAD_FAILED;
			} else {
				destroy();
				setState(STATE.STATE_UNLOADED);

				result = 0;
			}

			SDKLogger.normalLog(TAG, "unload done, result: " + result);
		} catch (Throwable e) {
			SDKLogger.normalLog(TAG, "unload error. " + e.toString());
			throw e;
		} finally {
			commandManager.destroyCommand(commandInfo);
		}

		return result;
	}

	static RootChecker getInstance() {
		return ROOTCHECKER_CONTEXT;
	}

	void destroy() {
		ROOTCHECKER_CONTEXT = null;
		ENGINE_MANAGER = null;
	}


	/**
	 * One engine check per execute(); done() then reports the result to the callback.
	 */
	static class RCRunnable implements PendingTaskThread.TaskRunnable {
		RootCheckElement element = null;
		RootCheckCallback callback = null;
		CommandInfo commandInfo = null;
		RootCheckInfo rootCheckInfo = null;

		RCRunnable(RootCheckElement element, RootCheckCallback callback) {
			this(element, callback, null);
		}

		RCRunnable(RootCheckElement element, RootCheckCallback callback, CommandInfo commandInfo) {
			this.element = element;
			this.callback = callback;
			this.commandInfo = commandInfo;
		}

		/**
		 * Clearing commandInfo makes done() act only once: a second call neither releases the
		 * command again nor calls onCheck again.
		 */
		public void done(int result) {
			if (this.commandInfo != null) {
				SDKCommandManager.destroyStaticCommand(this.commandInfo);
				this.commandInfo = null;

				if (this.callback != null) {
					if (rootCheckInfo != null)
						SDKLogger.normalLog(TAG, "RootCheckerRunnable done, result: " + rootCheckInfo.getRuleID() + ", description: " + rootCheckInfo.getDescription());
					this.callback.onCheck(result, element, rootCheckInfo);
				}
			}
		}

		public int execute() {
			int result = -1;

			SDKLogger.normalLog(TAG, "RootCheckerRunnable start, option: " + element.getOptions() + ", interval: " + element.getInterval());

			if (null == ROOTCHECKER_CONTEXT) {
				Log.w(TAG, "RootChecker cannot be referenced.");
				SDKLogger.normalLog(TAG, "RootCheckerRunnable error, RootChecker cannot be referenced.");
			} else if (null == this.callback) {
				SDKLogger.normalLog(TAG, "RootCheckerRunnable error, RootCheckCallback can not be null.");
				Log.w(TAG, "RCRunnable callback cannot be referenced - onCheck.");
			} else {
				// Repeat runs start without a command, so each round creates its own static
				// command here and releases it in done().
				if (this.commandInfo == null) {
					this.commandInfo = SDKCommandManager.createStaticCommand(SDKCommand.ROOT_CHECKER.START_CHECK, getCommandHistoryPath(this.element.getContext()));
				}

				this.rootCheckInfo = new RootCheckInfo();
				result = ENGINE_MANAGER.check(element, rootCheckInfo);
			}

			return result;
		}
	}

	/**
	 * Repeats as a chain: execute, then done() posts this runnable after the interval, then run()
	 * queues it on its own thread, which calls execute again. The chain ends once isRunning is
	 * false or the handler is null.
	 */
	private static class RCRepeatRunnable extends RCRunnable implements Runnable {
		private Handler repeatHandler = null;
		private PendingTaskThread pendingThreadRepeat = null;	//separate pending thread
		private CommandInfo repeatCommand = null;
		private boolean isRunning = false;

		private RCRepeatRunnable(RootCheckElement element, RootCheckCallback callback, CommandInfo repeatCommand) {
			// The parent gets no command; the START_CHECK_REPEAT command stays in repeatCommand
			// and is released only by sendOnStop.
			super(element, callback);

			this.repeatCommand = repeatCommand;
			// A main-looper handler, so the delays and the onStop callback run on the main thread.
			this.repeatHandler = new Handler(Looper.getMainLooper());
			this.pendingThreadRepeat = new PendingTaskThread();
			this.isRunning = true;
		}

		public void done(int result) {
			super.done(result);

			if (this.isRunning && null != repeatHandler) {
				// Converts seconds to milliseconds, e.g. an interval of 5 gives 5000 ms and 600
				// gives 600000 ms. A product of zero or less stops the rescheduling.
				if (0 < (element.getInterval() * 1000)) {
					this.repeatHandler.postDelayed(this, element.getInterval() * 1000);
				}
			}
		}

		/**
		 * Synchronized with sendOnStop, so a pending run cannot queue another round after stop has
		 * cleared isRunning.
		 */
		public synchronized void run() {
			if (this.isRunning && null != this.pendingThreadRepeat) {
				this.pendingThreadRepeat.execute(null, this, null);
			}
		}

		synchronized void sendOnStop(CommandInfo commandInfo) {
			// The repeat command is released on every call, even when the task has already
			// stopped.
			SDKCommandManager.destroyStaticCommand(this.repeatCommand);	//release the repeat check command first

			if (!isRunning) {
				SDKCommandManager.destroyStaticCommand(commandInfo);
			} else {
				this.isRunning = false;
				this.repeatHandler.removeCallbacks(this);

				SDKCommandManager.destroyStaticCommand(commandInfo);

				// Captured before the callback field is nulled, so the posted onStop still has a
				// target.
				final RootCheckCallback cb = this.callback;
				if (cb == null) {
					Log.w(TAG, "RCRepeatRunnable callback cannot be referenced - onStop.");
				} else {
					this.repeatHandler.post(new Runnable() {
						public void run() {
							cb.onStop();
						}
					});
				}


				// With these fields nulled, any late run() or done() is a no-op.
				this.callback = null;
				this.pendingThreadRepeat = null;
				this.repeatHandler = null;
			}

		}

	}

	private PendingTaskThread pendingTaskThread;
	private RCRepeatRunnable repeatRunnable = null;
}
