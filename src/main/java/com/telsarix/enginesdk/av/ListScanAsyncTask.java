/*
 * Runs one list scan at a time in the background and reports percent progress and a final outcome
 * to a callback. initialize creates the single task and a latch with a count of one. Once the task
 * is executed, doInBackground runs the blocking native scan while a helper thread polls the scan
 * status and publishes progress. onPostExecute then dispatches the outcome on the main thread,
 * opens the latch and clears the singleton. isNativeScanning is the shared flag that tells the
 * helper thread when to stop.
 */
package com.telsarix.enginesdk.av;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.telsarix.enginesdk.PrePendingTask;
import com.telsarix.enginesdk.SDKResultCode;
import com.telsarix.enginesdk.TaskObserver;

import java.util.concurrent.CountDownLatch;

public final class ListScanAsyncTask extends AsyncTask<Void, Integer, Void> implements PrePendingTask {

    /**
     * Set by initialize and cleared in onPostExecute; while it is set, initialize will not build
     * another task.
     */
    private static ListScanAsyncTask INSTANCE = null;

    private static CountDownLatch lock = null;

    private final ListScanElement element;
    private final TaskObserver taskObserver;

    private final ListScanCallback callback;

    /**
     * Volatile because the progress thread reads it while the background thread writes it; the
     * write of false also makes the earlier writes to resultCode and scanResult visible to that
     * thread.
     */
    private volatile boolean isNativeScanning;

    private ListScanResult scanResult;

    private ScanProgressUIThread uiThread;
    private int resultCode;
    private final int SLEEP_MILLISECONDS = 300;
    private EngineManagerWrapper wrapper;

    private ListScanAsyncTask(ListScanElement _element,
                              ListScanCallback _callback,
                              TaskObserver _taskObserver) {

        this.element = _element;
        this.callback = _callback;
        this.wrapper = new EngineManagerWrapper(this);

        this.uiThread = new ScanProgressUIThread();

        this.taskObserver = _taskObserver;
    }

    public static ListScanAsyncTask getInstance() {
        return INSTANCE;
    }

    /**
     * Returns true only for the call that builds the task; when a task already exists it returns
     * false at once, without checking its arguments. The null checks throw before INSTANCE is
     * assigned, so a failed call leaves no task behind.
     */
    public static boolean initialize(@NonNull ListScanElement _element,
                                     @NonNull ListScanCallback _callback,
                                     @NonNull TaskObserver _taskObserver) throws IllegalArgumentException {

        boolean created = false;

        if (INSTANCE == null) {

            synchronized (ListScanAsyncTask.class) {

                if (INSTANCE == null) {

                    if (_element == null) {
                        throw new IllegalArgumentException("ListScanElement cannot be null.");
                    }

                    if (_callback == null) {
                        throw new IllegalArgumentException("ListScanCallback cannot be null.");
                    }

                    if (_taskObserver == null) {
                        throw new IllegalArgumentException("TaskObserver cannot be null.");
                    }

                    created = true;

                    INSTANCE = new ListScanAsyncTask(_element, _callback, _taskObserver);
                    lock = new CountDownLatch(1);
                }
            }
        }

        return created;
    }

    private boolean isScanStopped() {
        return !this.isNativeScanning;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Must be set before the progress thread starts, otherwise its loop would see the scan as
        // stopped and exit immediately.
        this.isNativeScanning = true;
        this.uiThread.start();
        this.publishProgress(0, 0, 0);

        this.scanResult = new ListScanResult();

        this.resultCode = this.wrapper.scanList(element, scanResult);
        // Depends on ScanResultLogger.initialize having run earlier, since getInstance returns
        // null until then.
        ScanResultLogger.getInstance().writeListScanResult(this.resultCode, this.scanResult);
        // Clearing the flag ends the polling loop; join then waits for the thread's final updates
        // to 100 percent before the task counts as finished.
        this.isNativeScanning = false;

        try {
            this.uiThread.join();
        }
        catch (InterruptedException ignored) {

        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        super.onPostExecute(aVoid);

        // notify task done to TaskObserver
        this.taskObserver.done(0);

        if (this.callback != null) {

            // the scan was aborted
            if (this.resultCode == SDKResultCode.RET_CANCEL) {
                this.callback.onCancel(this.resultCode, this.element, this.scanResult);
            }
            else {

                // Any other negative code is an error: the partial result is dropped and the
                // callback gets only the code and the element. Zero or a positive code counts as
                // completion.
                if (this.resultCode < 0) {
                    this.callback.onScanError(this.resultCode, this.element);
                    this.scanResult = null;
                }
                else {
                    this.callback.onComplete(this.resultCode, this.element, this.scanResult);
                }
            }

            // Counting down before the statics are reset releases anyone already holding the
            // latch; after the reset, getLock returns null and initialize can create a fresh task.
            lock.countDown();

            lock = null;
            INSTANCE = null;
        }
    }

    @Override
    public CountDownLatch getLock() {

        return lock;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        super.onProgressUpdate(values);

        if (this.callback != null) {
            this.callback.onUpdateProgress(values[0], values[1], values[2]);
        }
    }

    private class ScanProgressUIThread extends Thread {

        final int MAX_PROGRESS = 100;

        int progress;

        private ScanProgressUIThread() {

            this.progress = 0;
        }

        private void increaseProgress(int currentCount, int completedCount, int totalCount) {

            // progress only moves forward and each percent is published once. For example, with
            // progress at 10 and currentCount 37, values 10 through 37 are sent and progress ends
            // at 38, so a later, lower value publishes nothing.
            for (; this.progress <= currentCount; progress++)
            {
                publishProgress(progress , completedCount, totalCount);
            }
        }

        private void sleep() {

            try
            {
                Thread.sleep(SLEEP_MILLISECONDS);
            }
            catch (InterruptedException ignored)
            {
            }
        }

        @Override
        public void run() {

            ListScanResult result = new ListScanResult();

            // Polls into its own ListScanResult every SLEEP_MILLISECONDS. A total of zero, or a
            // completed count already at or past the total, just waits for the next poll, which
            // also avoids a division by zero.
            while (!isScanStopped()) {

                wrapper.getScanStatus(result);

                int totalCount = result.getTotalCount();

                if (totalCount == 0) {
                    sleep();
                    continue;
                }

                int completedCount = result.getCompletedCount();

                if (totalCount <= completedCount) {
                    sleep();
                    continue;
                }

                // Integer percent, rounded down: 3 of 8 files gives 300 / 8 = 37.
                increaseProgress((completedCount * MAX_PROGRESS) / totalCount,
                                 completedCount,
                                 totalCount);

                sleep();
            }

            // After a successful scan the bar is filled to 100 using the final counts; a cancelled
            // or failed scan leaves it where polling stopped.
            if (resultCode == 0) {

                increaseProgress(MAX_PROGRESS,
                                 scanResult.getCompletedCount(),
                                 scanResult.getTotalCount());
            }
        }
    }
}
