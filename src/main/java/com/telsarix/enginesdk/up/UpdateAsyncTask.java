/*
 * Runs one engine update at a time as an AsyncTask kept in a static singleton that only Updater
 * may create or fetch. doInBackground starts a progress-polling thread, creates a one-count latch,
 * listens for connectivity changes and blocks on the engine wrapper's startUpdate. Unless that
 * returns ERROR_UNEXPECTED, it then re-initialises the updater, checks the license and verifies
 * the updated files. The polling thread turns download and copy counts into a percent and a step,
 * which reach the callback through onProgressUpdate. onPostExecute reports the final code to the
 * observer and the callback, then closeUpdate releases the latch and clears the singleton.
 */
package com.telsarix.enginesdk.up;

import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Process;

import com.telsarix.enginesdk.ConnectivityChangeReceiver;
import com.telsarix.enginesdk.PrePendingTask;
import com.telsarix.enginesdk.SDKLogger;
import com.telsarix.enginesdk.SDKResultCode;
import com.telsarix.enginesdk.SDKVerify;
import com.telsarix.enginesdk.TaskObserver;
import com.telsarix.enginesdk.Updater;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class UpdateAsyncTask extends AsyncTask<String, Integer, UpdateResult> implements ConnectivityChangeReceiver.Observer, PrePendingTask {

    private static final String TAG = "Updater";

    /* Update result codes */
    private static final int ERROR_CANCELLED = SDKResultCode.RET_UP_CANCEL_DOWNLOAD;
    private static final int ERROR_CANCELLED_BY_NETWORK_CHANGE = SDKResultCode.RET_UP_NETWORK_CHANGED;
    /**
     * ERROR_UNEXPECTED is also the code that unlockIfNeedRestoreAll looks for, and every failure
     * after the native update is folded into it.
     */
    private static final int ERROR_UNEXPECTED = SDKResultCode.RET_MGR_RESTORE_REQUIRED;

    /**
     * A new latch is made for each run in doInBackground and handed out by getLock; closeUpdate
     * counts it down and drops it, so it is null outside a run.
     */
    private static CountDownLatch LOCK = null;
    /**
     * Set only by initialize and cleared only by closeUpdate, so a second initialize returns false
     * until the current update has been reported.
     */
    private static UpdateAsyncTask INSTANCE = null;
    private UpdateElement mUpdateElement;
    private UpdateResult mUpdateResult;
    private UpdateCallback mUpdateCallback;
    private EngineManagerWrapper mEngineManager;

    private UpdateProgressUIThread mUpdateUIThread;
    /**
     * Written by the worker thread and polled by the progress thread; volatile so the poll loop
     * sees the false written after startUpdate returns.
     */
    private volatile boolean mIsNativeUpdating;
    private int mUpdateResultCode;
    private String mPackageName;

    /**
     * Matched by unlockIfNeedRestoreAll; -1 means no thread is recorded.
     */
    private int mTid = -1;

    private final TaskObserver mTaskObserver;

    /**
     * Cleared by update() when it cancels because of a switch to mobile data, so doInBackground
     * can tell that cancel apart from others.
     */
    private boolean mApproveUpdateAfterNetworkChange = true;

    private UpdateAsyncTask(UpdateElement updateElement, UpdateCallback updateCallback,
                            TaskObserver taskObserver) {
        this.mUpdateElement = updateElement;
        mUpdateResult = new UpdateResult();
        this.mUpdateCallback = updateCallback;
        mUpdateUIThread = new UpdateProgressUIThread();
        mEngineManager = new EngineManagerWrapper(this);
        this.mPackageName = updateElement.getContext().getPackageName();

        this.mTaskObserver = taskObserver;
    }

    /**
     * Order matters: the progress thread is joined before the engine wrapper is nulled, because
     * its loop calls getUpdateInfo on it; only then is the latch released for anyone waiting
     * through getLock.
     */
    private void closeUpdate() {
        if( INSTANCE != null )
        {
            try {
                mUpdateUIThread.join();
            } catch (InterruptedException e) { }

            LOCK.countDown();
            LOCK = null;
            mTid = -1;
            mUpdateUIThread = null;
            mEngineManager = null;
            INSTANCE = null;
        }
    }

    /**
     * Only a caller whose exact class is Updater gets the instance, and subclasses are refused;
     * returns null when no update is initialised.
     */
    public static UpdateAsyncTask getInstance(Object object) {
        if (object.getClass() != Updater.class) {
            throw new UnsupportedOperationException("Cannot get UpdateAsyncTask instance.");
        }

        return INSTANCE;
    }

    /**
     * Maps counts onto 0..100: 10 while nothing is counted, 10..75 while downloading, 75..100
     * while copying, and copying wins when both are non-zero. For example, 13 of 26 downloaded
     * gives 10 + 845/26 = 42, and 1 of 4 copied gives 75 + 25/4 = 81, with integer division
     * truncating.
     */
    private int getPercent(int currentDownCount, int totalDownCount, int currentCopyCount, int totalCopyCount) {
        // Stays 0 when a total is known but neither current count has started.
        int percent = 0;
        if (totalDownCount == 0 && totalCopyCount == 0) {
            percent = 10;
        }
        else if (currentCopyCount > 0) {
            if (totalCopyCount == 0) {
                percent = 100;
            }
            else {
                percent = 75 + (25 * currentCopyCount / totalCopyCount);
            }
        }
        else if (currentDownCount > 0) {
            if (totalDownCount == 0) {
                percent = 75;
            }
            else {
                percent = 10 + ((65 * currentDownCount) / totalDownCount);
            }
        }
        return percent;
    }

    /* Steps: 1 checking, 2 downloading, 3 copying, 0 otherwise */
    private int getStep(int currentDownCount, int totalDownCount, int currentCopyCount, int totalCopyCount) {
        int step = 0;
        if (totalDownCount == 0 && totalCopyCount == 0) {
            step = Updater.UPDATE_STEP.AUTHENTICATION;
        }
        else if (currentCopyCount > 0) {
            step = Updater.UPDATE_STEP.FILE_CHANGE;
        }
        else if (currentDownCount > 0) {
            step = Updater.UPDATE_STEP.FILE_DOWNLOAD;
        }
        return step;
    }

    /**
     * Creates the singleton with double-checked locking and returns true only when this call
     * created it. Null arguments are checked only on that creation path.
     */
    public static boolean initialize(Object object, UpdateElement updateElement,
                                     UpdateCallback updateCallback,
                                     TaskObserver taskObserver) throws IllegalArgumentException {
        if (object.getClass() != Updater.class) {
            throw new UnsupportedOperationException("Cannot get UpdateAsyncTask instance.");
        }

        if (INSTANCE == null) {
            synchronized (UpdateAsyncTask.class) {
                if (INSTANCE == null) {
                    if (updateElement == null) {
                        throw new IllegalArgumentException("UpdateAsyncTask cannot be null.");
                    }

                    if (updateCallback == null) {
                        throw new IllegalArgumentException("UpdateAsyncTask cannot be null.");
                    }

                    INSTANCE = new UpdateAsyncTask(updateElement, updateCallback, taskObserver);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The run counts as unfinished when the final step is at or below FILE_DOWNLOAD's value, or
     * when the final down or copy counts differ from the totals last polled into info.
     */
    private boolean isUnfinished(UpdateResult result, CallbackInfo info) {
        return getStep(result.getDownCount(), result.getTotalDownCount(),
                result.getCopyCount(), result.getTotalCopyCount()) <= Updater.UPDATE_STEP.FILE_DOWNLOAD
                || result.getDownCount() != info.getTotalDownCount()
                || result.getCopyCount() != info.getTotalCopyCount();
    }

    /**
     * Closes the task only when its last code was ERROR_UNEXPECTED and tid equals the recorded
     * thread id; otherwise it does nothing.
     */
    public static void unlockIfNeedRestoreAll(int tid) {
        if( INSTANCE != null )
        {
            if( INSTANCE.mUpdateResultCode == ERROR_UNEXPECTED &&
                    INSTANCE.mTid == tid ) {
                INSTANCE.closeUpdate();
            }
        }
    }

    @Override
    protected UpdateResult doInBackground(String... params) {
        // Set before the progress thread starts, so its loop does not exit at once.
        mIsNativeUpdating = true;
        // Deletes a marker file under the app's files directory, if it exists, before each update.
        String filePath = mUpdateElement.getContext()
                .getFilesDir().getAbsolutePath() + "/telsarix/engine/SUarez/.su.down";
        File downTimeCheckFile = new File(filePath);
        if( downTimeCheckFile.exists() )
            downTimeCheckFile.delete();

        mUpdateUIThread.start();
        LOCK = new CountDownLatch(1);
        // Registered only while startUpdate blocks, so that update() can cancel this run.
        ConnectivityChangeReceiver.register(this);

        mUpdateResultCode = mEngineManager.startUpdate(mUpdateElement, mUpdateResult);
        ConnectivityChangeReceiver.remove(this);

        /* A cancel caused by a network change reported by the connectivity receiver
         * gets its own result code.
         */
        if (mUpdateResultCode == ERROR_CANCELLED) {
            if (!mApproveUpdateAfterNetworkChange) {
                mUpdateResultCode = ERROR_CANCELLED_BY_NETWORK_CHANGE;
            }
        }

        SDKLogger.normalLog(TAG, "[UpdateAsyncTask] Update result: " + mUpdateResultCode);
        mIsNativeUpdating = false;

        // An ERROR_UNEXPECTED from the engine skips re-initialisation, the license check and file
        // verification.
        if (mUpdateResultCode == ERROR_UNEXPECTED) {
            return mUpdateResult;
        }

        // Each check runs only if the previous one passed, and any failure overwrites the code
        // with ERROR_UNEXPECTED. params[0] is read here, so execute needs at least one argument.
        if (mEngineManager.initUpdater(mUpdateElement.getTelsarixPath(), mUpdateElement.getSDKVersion()) != 0) {
            SDKLogger.normalLog(TAG, "[UpdateAsyncTask] initUpdater failed");
            mUpdateResultCode = ERROR_UNEXPECTED;
        }
        else if (mEngineManager.checkLicenseValidity(params[0], mPackageName) != 0) {
            SDKLogger.normalLog(TAG, "[UpdateAsyncTask] checkLicenseValidity failed");
            mUpdateResultCode = ERROR_UNEXPECTED;
        }
        else if (mUpdateResultCode != ERROR_CANCELLED
                && !new SDKVerify().verifyFiles(mUpdateResult.getUpdatedFiles())) {
            mUpdateResultCode = ERROR_UNEXPECTED;
        }

        return mUpdateResult;
    }

    @Override
    public CountDownLatch getLock() {
        return LOCK;
    }

    @Override
    protected void onPostExecute(UpdateResult updateResult) {
        super.onPostExecute(updateResult);
        // The branches are tested in order, and in each one the observer is told before the
        // callback runs.
        if (mUpdateResultCode >= 0) {
            mTaskObserver.done(mUpdateResultCode);

            mUpdateCallback.onComplete(mUpdateResultCode, updateResult);
        } else if (mUpdateResultCode == ERROR_CANCELLED) {
            mTaskObserver.done(mUpdateResultCode);

            mUpdateCallback.onCancel(mUpdateResultCode, updateResult);
        } else if (mUpdateResultCode == ERROR_UNEXPECTED) {
            mTaskObserver.done(mUpdateResultCode);

            // Set before onError, so that unlockIfNeedRestoreAll called from this thread during
            // onError matches and closes the task.
            INSTANCE.mTid = Process.myTid();
            mUpdateCallback.onError(mUpdateResultCode, updateResult);
        } else {
            mTaskObserver.done(mUpdateResultCode);

            mUpdateCallback.onError(mUpdateResultCode, updateResult);
        }
        // Runs after every branch, releasing the latch and clearing the singleton.
        closeUpdate();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (mUpdateCallback != null) {
            // The index order follows publishProgress: percent, step, then current and total
            // downloads, then current and total copies.
            mUpdateCallback.onUpdateProgress(progress[0], progress[1], progress[2], progress[3],
                    progress[4], progress[5]);
        }
    }

    @Override
    public void update(int event) {
        // Only a Wi-Fi-only update reacts, and only to a switch to mobile data.
        if (mUpdateElement.getNetworkOpt() == Updater.NETWORK_OPTION.OPT_WIFI) {
            if (event == ConnectivityManager.TYPE_MOBILE) {
                mApproveUpdateAfterNetworkChange = false;
                mEngineManager.cancelUpdate();
            }
        }
    }

    /**
     * Polls the engine every 100 ms while the native update runs; publishProgress delivers each
     * sample to onProgressUpdate on the main thread.
     */
    private class UpdateProgressUIThread extends Thread {

        final int MAX_TOTAL_PROGRESS = 100;

        @Override
        public void run() {
            CallbackInfo info = new CallbackInfo();
            publishProgress(0, 0, 0, 0, 0, 0);

            while (mIsNativeUpdating) {
                // Only a successful poll, returning 0, is published and followed by the sleep.
                if (mEngineManager.getUpdateInfo(info) == 0) {
                    int currentDownCount = info.getCurrentDownCount();
                    int totalDownCount = info.getTotalDownCount();
                    int currentCopyCount = info.getCurrentCopyCount();
                    int totalCopyCount = info.getTotalCopyCount();

                    int percent = getPercent(currentDownCount, totalDownCount,
                                currentCopyCount, totalCopyCount);
                    int step = getStep(currentDownCount, totalDownCount,
                            currentCopyCount, totalCopyCount);

                    publishProgress(percent, step, currentDownCount, totalDownCount,
                            currentCopyCount, totalCopyCount);

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }

            // After the loop, the final counts come from mUpdateResult rather than from the last
            // poll.
            int currentDownCount = mUpdateResult.getDownCount();
            int totalDownCount = mUpdateResult.getTotalDownCount();
            int currentCopyCount = mUpdateResult.getCopyCount();
            int totalCopyCount = mUpdateResult.getTotalCopyCount();

            int percent = getPercent(currentDownCount, totalDownCount,
                    currentCopyCount, totalCopyCount);
            int step = getStep(currentDownCount, totalDownCount,
                    currentCopyCount, totalCopyCount);

            publishProgress(percent, step, currentDownCount, totalDownCount, currentCopyCount, totalCopyCount);

            // The 100% sample is withheld only when the run is unfinished and the code is neither
            // 0 nor 2.
            if (isUnfinished(mUpdateResult, info) && mUpdateResultCode != 0 && mUpdateResultCode != 2) {
                return;
            }
            publishProgress(MAX_TOTAL_PROGRESS, step, currentDownCount, totalDownCount, currentCopyCount, totalCopyCount);
        }
    }
}
