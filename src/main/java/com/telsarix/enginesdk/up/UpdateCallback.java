package com.telsarix.enginesdk.up;

/**
 * Receives the progress and the end of Updater.update on the main thread.
 */
public interface UpdateCallback {
    void onUpdateProgress(int percent, int step, int currentDownCount, int totalDownCount,
                          int currentCopyCount, int totalCopyCount);

    void onComplete(int resultCode, UpdateResult updateResult);

    void onCancel(int resultCode, UpdateResult updateResult);

    void onError(int resultCode, UpdateResult updateResult);
}
