/*
 * Holds the outcome of one update: download and copy counts against their totals, remaining days,
 * an auth result and the list of updated files.
 */
package com.telsarix.enginesdk.up;

public class UpdateResult {
    /**
     * The fields are package-private so code in this package can fill them, and all start at zero.
     */
    int downCount;
    int totalDownCount;
    int copyCount;
    int totalCopyCount;
    int remainDays;
    int authResult;

    /**
     * Null until set; getUpdatedFiles returns this array itself, not a copy.
     */
    String[] updatedFiles;

    public UpdateResult() {
        downCount = 0;
        totalDownCount = 0;
        copyCount = 0;
        totalCopyCount = 0;
        remainDays = 0;
        authResult = 0;
        updatedFiles = null;
    }

    public int getAuthResult() {
        return authResult;
    }

    public int getCopyCount() {
        return copyCount;
    }

    public int getDownCount() {
        return downCount;
    }

    public int getRemainDays() {
        return remainDays;
    }

    public int getTotalCopyCount() {
        return totalCopyCount;
    }

    public int getTotalDownCount() {
        return totalDownCount;
    }

    protected String[] getUpdatedFiles() {
        return updatedFiles;
    }
}
