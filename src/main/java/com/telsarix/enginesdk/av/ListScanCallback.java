package com.telsarix.enginesdk.av;

/**
 * Told by ListScanAsyncTask on the main thread: progress while the scan runs, then exactly one of
 * onComplete, onCancel or onScanError.
 */
public interface ListScanCallback {

    void onUpdateProgress(int progress, int completedCount, int totalCount);

    void onComplete(int resultCode, ListScanElement element, ListScanResult scanResult);

    void onCancel(int resultCode, ListScanElement element, ListScanResult scanResult);

    void onScanError(int resultCode, ListScanElement element);
}
