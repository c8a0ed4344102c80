/*
 * Carries the counts and detected list of a list scan; the fields are package-private so code in
 * this package fills them, and getDetectedList returns the live list rather than a copy.
 */
package com.telsarix.enginesdk.av;

import java.util.ArrayList;

public class ListScanResult {

    protected ArrayList<MalwareInfo> detectedList = new ArrayList<>();
    int totalCnt = 0;
    int completedCnt = 0;
    int detectedCnt = 0;

    protected ListScanResult() {

    }

    public int getCompletedCount() {

        return this.completedCnt;
    }

    public int getDetectedCount() {

        return this.detectedCnt;
    }

    public ArrayList<MalwareInfo> getDetectedList() {

        return this.detectedList;
    }

    public int getTotalCount() {

        return this.totalCnt;
    }
}
