package com.telsarix.enginesdk;

import android.content.Context;
import android.os.Build;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.json.JSONException;

/**
 * Abstract context class of each engine module
 */
public abstract class SDKContext {
    private static final String TAG = SDKContext.class.getSimpleName();

    static final String DEBUG_LOG_DIR = "log" + File.separator + "debug" + File.separator;
    static final String NORMAL_LOG_DIR = "log" + File.separator + "normal" + File.separator;
    /**
     * Starts and ends with a separator, so it is appended directly to the app files directory
     * path.
     */
    static final String WORKING_DIR_OF_ENGINE = File.separator + "telsarix" + File.separator + "engine" + File.separator;
    static final String ASSET_INTERNAL_PATH_OF_ENGINE = "telsarix" + File.separator + "engine" + File.separator;
    static final String COMMAND_LOG_DIR = "cmd" + File.separator;
    static final String LOG_DIR = "log" + File.separator;
    static final String LOG_FILE_NAME = "all.log";

    private final Context BASE_CONTEXT;
    private int CONTEXT_STATE = STATE.STATE_DEFAULT;

    final String LOCAL_ROOT_DIR;
    final String LOCAL_WORKING_DIR;

    /**
     * Bit Flag definition of file status
     */
    protected static class STATE {
        protected static final int STATE_DEFAULT = 0x0000000;

        protected static final int STATE_ING = 0x0010000;

        protected static final int STATE_INITIALIZED = 0x0000101;
        /**
         * INITIALIZING is 0x10101, the settled value plus the in-progress bit.
         */
        protected static final int STATE_INITIALIZING = STATE_ING | STATE_INITIALIZED;

        protected static final int STATE_LOADED = 0x0000201;
        protected static final int STATE_LOADING = STATE_ING | STATE_LOADED;

        protected static final int STATE_RESTORED = 0x0000301;
        protected static final int STATE_RESTORING = STATE_ING | STATE_RESTORED;

        protected static final int STATE_UNLOADED = 0x0000401;
        protected static final int STATE_UNLOADING = STATE_ING | STATE_UNLOADED;

        protected static final int STATE_PENDING = 0x0020000;
        protected static final int STATE_LOCKED = 0x0040000;
    }

    /**
     * Constructor
     * Creates basic instance
     *
     * @param context Android context
     * @throws IOException If any problem occurs when SDK metadata is loaded
     * @throws JSONException If any problem occurs when SDK metadata is loaded
     */
    protected SDKContext(@NonNull Context context) throws IllegalArgumentException, IOException, JSONException {
        // Keeps the application context, not the one passed in, so a shorter-lived component is
        // not held.
        BASE_CONTEXT = context.getApplicationContext();
        LOCAL_ROOT_DIR = BASE_CONTEXT.getFilesDir().getAbsolutePath();
        LOCAL_WORKING_DIR = LOCAL_ROOT_DIR + WORKING_DIR_OF_ENGINE;

        // Metadata is read once per process. initialize() depends on it for each asset's
        // modification time.
        SDKMetaData.loadSDKMetaData(context);
    }

    protected static String getWorkingDirectory(Context context) {
        if(context == null)
            throw new IllegalArgumentException("Context cannot be null.");

        return context.getFilesDir().getAbsolutePath() + WORKING_DIR_OF_ENGINE;
    }

    protected static String getCommandLogDirectory(Context context) {
        if(context == null)
            throw new IllegalArgumentException("Context cannot be null.");

        return getWorkingDirectory(context) + File.separator + COMMAND_LOG_DIR;
    }

    protected static String getLogDirectory(Context context) {
        if(context == null)
            throw new IllegalArgumentException("Context cannot be null.");

        return getWorkingDirectory(context) + File.separator + LOG_DIR;
    }

    protected static String getDebugLogDirectory(Context context) {
        if(context == null)
            throw new IllegalArgumentException("Context cannot be null.");

        return getWorkingDirectory(context) + File.separator + DEBUG_LOG_DIR;
    }

    protected static String getNormalLogDirectory(Context context) {
        if(context == null)
            throw new IllegalArgumentException("Context cannot be null.");

        return getWorkingDirectory(context) + File.separator + NORMAL_LOG_DIR;
    }

    /**
     * Get SDK Module name
     * @return SDK Module name
     */
    protected abstract String getModuleName();

    /**
     * Get Command History Path
     * @return Command History Path
     */
    protected abstract String getCommandHistoryPath();

    /**
     * Initialize current working directory of engine files
     * Extracts engine from asset to local working directory of app
     *
     * @param fileSet Set of the map which mapping engine file path and moving path of internal(local) path
     * @return Result code of the last extracted file, 0 if nothing was extracted
     * @throws IllegalArgumentException  When the file set is empty or engine path is invalid
     * @throws IOException               When the file and working directory generation is failed
     * @throws NoSuchElementException   When the engine file is not exist in meta data
     *
     * <pre>
     * Example of {@param fileSet}
     * HashMap
     * {
     *      ["engine path"]="moving path of internal path",
     *      ["telsarix/engine/abi_armeabi/av.arm32.dat"]="models/av.arm32.dat",
     *      ...
     * }
     * </pre>
     * @see SDKMetaData#loadSDKMetaData(Context)
     */
    protected int initialize(Map<String, String> fileSet)
            throws IllegalArgumentException, IOException, NoSuchElementException {
        if (fileSet == null || fileSet.isEmpty()) throw new IllegalArgumentException("File Set is empty.");

        Set<String> keySet = fileSet.keySet();
        int ret = 0;

        // HashMap gives no fixed order, so files may be copied in any order.
        for (String key : keySet) {
            String value = fileSet.get(key);
            // A null target means the file keeps the asset's own path as its name.
            if (value == null) value = key;

            File sourceFile = new File(key);
            String sourceFilePath = sourceFile.getPath();
            long lastModifiedTimeOfAsset = SDKMetaData.getLastModifiedTime(sourceFilePath);

            // Only the file name of the target is used, so "models/av.arm32.dat" lands directly in
            // the working directory as av.arm32.dat.
            String internalWorkingFilePath = LOCAL_WORKING_DIR + File.separator + new File(value).getName();
            File workingFile = new File(internalWorkingFilePath);
            // A missing working file reports 0, so it is copied whenever the asset time is
            // positive.
            long lastModifiedTimeOfWorkingStorage = workingFile.lastModified();

            // The copy gets the asset's time, so an unchanged asset is skipped on the next call.
            if (lastModifiedTimeOfAsset > lastModifiedTimeOfWorkingStorage) {
                ret = initEngineFromAsset(sourceFilePath, internalWorkingFilePath, lastModifiedTimeOfAsset);
                // A negative result aborts the rest of the set. Files copied earlier stay in
                // place.
                if (ret < 0) throw new IOException("Initialize failed - " + toString());
            }
        }

        return ret;
    }

    /**
     * Initialize the Engine (asset->non-volatile working directory(local storage))
     *
     * @param source               Path of source
     * @param destination          Path of destination
     * @param lastModifiedTimeOfAsset Last modified time of asset
     * @return 0 on success, -11 if the directory cannot be created, -252 if the copy failed
     *
     * @see SDKUtils#copyStream(InputStream, OutputStream)
     * @see File#setLastModified(long)
     */
    private int initEngineFromAsset(String source, String destination, long lastModifiedTimeOfAsset)
            throws IllegalArgumentException {
        if (source == null || destination == null)
            throw new IllegalArgumentException("Invalid internal initializing engine path.");

        File engine = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            engine = new File(destination);

            // mkdirs() also returns false when the directory already exists, so isDirectory()
            // decides whether that is an error.
            if (!engine.getParentFile().mkdirs()) {
                if (!engine.getParentFile().isDirectory())
                    return SDKResultCode.RET_INTERNAL_ERROR;
            }

            in = BASE_CONTEXT.getAssets().open(new File(source).getPath());
            out = new FileOutputStream(engine);

            if (!SDKUtils.copyStream(in, out)) throw new IOException("File Copy failed.");
            // Setting the asset time on the copy is what lets initialize() skip it next time.
            if (!engine.setLastModified(lastModifiedTimeOfAsset))
                throw new IOException("Change File Time failed.");

            return 0;
        } catch (Exception e) {
            try {
                // The stream is closed before the delete below, and set to null so finally does
                // not close it twice.
                if(out != null) {
                    out.close();
                    out = null;
                }
            } catch(Exception ex){
                // ignore
            }

            // A partial copy would carry a current timestamp, newer than the asset, and would
            // never be replaced. Deleting it forces a fresh copy on the next initialize().
            if (engine != null) {
                //Delete failed engine file
                if (!engine.delete())
                    Log.e(TAG, "Initializing failed: [" + destination + "], delete failed.");
                else
                    Log.e(TAG, "Initializing failed: [" + destination + "]");
            }

            e.printStackTrace();

            return SDKResultCode.RET_ERR_FILE_WRITE;
        } finally {
            try {
                if(in != null) in.close();
            } catch (Exception e) {
                // ignore
            }

            try {
                if(out != null) out.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Get context which is base of engine SDK module
     *
     * @return Context object
     */
    public Context getBaseContext() {
        return BASE_CONTEXT;
    }

    /**
     * Get minimum supported api level
     *
     * @return Minimum supported api level
     */
    public abstract int getMinSupportedAPILevel() throws IllegalStateException;

    /**
     * Get maximum supported api level
     *
     * @return Maximum supported api level
     */
    public abstract int getMaxSupportedAPILevel() throws IllegalStateException;

    /**
     * Check SDK version and supported api level
     *
     * @throws UnsupportedOperationException When current api level is not supported by SDK
     */
    protected void checkSupportedAPILevel() throws UnsupportedOperationException {
        // Both limits are inclusive.
        if (getMinSupportedAPILevel() > Build.VERSION.SDK_INT ||
                getMaxSupportedAPILevel() < Build.VERSION.SDK_INT)
            throw new UnsupportedOperationException(toString()
                    + " cannot support api level " + Build.VERSION.SDK_INT + ".");
    }

    protected boolean isAlreadyUnloaded() {
        int state = getState();
        // Only exact settled values count. Any pending, locked or in-progress bit makes this
        // false.
        return state == STATE.STATE_DEFAULT || state == STATE.STATE_INITIALIZED
                || state == STATE.STATE_RESTORED || state == STATE.STATE_UNLOADED;
    }

    protected boolean isRunnable() {
        // Exact match, so a pending or locked flag makes the context not runnable.
        return getState() == STATE.STATE_LOADED;
    }

    protected boolean isPending() {
        return (getState() & STATE.STATE_PENDING) != 0;
    }

    protected boolean isLoaded() {
        return (getState() & ~(STATE.STATE_PENDING | STATE.STATE_LOCKED)) == STATE.STATE_LOADED;
    }

    /**
     * Any state except the default is loadable unless the pending or locked flag is set, including
     * states still in progress.
     */
    protected boolean isLoadable() {
        int state = getState();
        return state != STATE.STATE_DEFAULT &&
                (state & STATE.STATE_PENDING) == 0 &&
                (state & STATE.STATE_LOCKED) == 0;
    }

    protected boolean isLocked() {
        return (getState() & STATE.STATE_LOCKED) != 0;
    }

    /**
     * The pending flag survives a state change. Only setStatePending(false) clears it, while the
     * locked flag is replaced.
     */
    protected synchronized void setState(@IntRange(from = 0) int state) {
        int currentState = CONTEXT_STATE;
        CONTEXT_STATE = state;
        if ((currentState & STATE.STATE_PENDING) != 0)
            CONTEXT_STATE |= STATE.STATE_PENDING;
    }

    protected synchronized void setStatePending(boolean flag) {
        if (flag) CONTEXT_STATE |= STATE.STATE_PENDING;
        else CONTEXT_STATE &= ~STATE.STATE_PENDING;
    }

    protected synchronized void setStateLock(boolean flag) {
        if (flag) CONTEXT_STATE |= STATE.STATE_LOCKED;
        else CONTEXT_STATE &= ~STATE.STATE_LOCKED;
    }

    protected synchronized int getState() {
        return CONTEXT_STATE;
    }

    /**
     * All bits of status must be set. For example, hasState(STATE.STATE_ING) is true for every
     * in-progress state.
     */
    protected synchronized boolean hasState(int status) {
        return (CONTEXT_STATE & status) == status;
    }

    public abstract Map<String, String> getVersionAll() throws IllegalStateException;

    protected abstract int load() throws IllegalStateException;

    protected abstract int unload() throws IllegalStateException;
}
