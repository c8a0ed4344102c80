/*
 * Holds the current and total counts of downloads and copies, all starting at zero and set from
 * within the package; UPSymTable records their field names by matching sentinels.
 */
package com.telsarix.enginesdk.up;

public class CallbackInfo {
    int currentDownCount = 0;
    int currentCopyCount = 0;
    int totalDownCount = 0;
    int totalCopyCount = 0;

    public CallbackInfo() {
        currentCopyCount = 0;
        currentDownCount = 0;
        totalCopyCount = 0;
        totalDownCount = 0;
    }

    public int getCurrentCopyCount() {
        return currentCopyCount;
    }

    public int getCurrentDownCount() {
        return currentDownCount;
    }

    public int getTotalCopyCount() {
        return totalCopyCount;
    }

    public int getTotalDownCount() {
        return totalDownCount;
    }
}
