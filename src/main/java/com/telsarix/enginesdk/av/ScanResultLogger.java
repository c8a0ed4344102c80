/*
 * Writes scan outcomes as readable lines to one log file through SDKLogger, tagging every line the
 * same way. initialize fixes the path for the single shared instance. The scan tasks then call
 * getInstance and one of the two write methods.
 */
package com.telsarix.enginesdk.av;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telsarix.enginesdk.SDKLogger;
import com.telsarix.enginesdk.SDKUtils;

public class ScanResultLogger {

    private static final String TAG = "AV SCAN RESULT";

    private static ScanResultLogger INSTANCE = null;

    private final String logPath;

    private ScanResultLogger(@NonNull String logPath) {

        this.logPath = logPath;
    }

    public static ScanResultLogger getInstance() {

        return INSTANCE;
    }

    /**
     * An empty path is rejected on every call, even after setup; once the instance exists, any
     * later path is ignored without notice.
     */
    public static void initialize(@NonNull String logPath) {

        if (SDKUtils.isEmptyString(logPath)) {
            throw new IllegalArgumentException("logPath cannot be empty.");
        }

        if (INSTANCE == null) {

            synchronized (ScanResultLogger.class) {

                if (INSTANCE == null) {

                    INSTANCE = new ScanResultLogger(logPath);
                }
            }
        }
    }

    /**
     * Protected, so only this package and subclasses log list results. Entries follow a fixed
     * order: header, result code, the three counts, then the detections.
     */
    protected void writeListScanResult(int resultCode, @NonNull ListScanResult scanResult) {

        SDKLogger.instantLog(this.logPath,
                             TAG,
                             "============== LIST SCAN RESULT ==============",
                             true);

        SDKLogger.instantLog(this.logPath,
                             TAG,
                             "scan result: " + resultCode,
                             true);

        SDKLogger.instantLog(this.logPath,
                             TAG,
                             "total count: " + scanResult.getTotalCount(),
                             true);

        SDKLogger.instantLog(this.logPath,
                             TAG,
                             "completed count: " + scanResult.getCompletedCount(),
                             true);

        SDKLogger.instantLog(this.logPath,
                             TAG,
                             "detected count: " + scanResult.getDetectedCount(),
                             true);

        // The branch follows detectedCnt rather than the list size, so a zero count prints no
        // entries even if the list holds some.
        if (scanResult.getDetectedCount() == 0) {

            SDKLogger.instantLog(this.logPath, TAG, "no malware is detected.", true);
        }
        else {

            for (MalwareInfo malwareInfo : scanResult.getDetectedList()) {

                // A dashed separator is written before each detection so that multi-line entries
                // stay apart.
                SDKLogger.instantLog(this.logPath, TAG, "--------------------" , true);
                SDKLogger.instantLog(this.logPath, TAG, malwareInfo.toString(), true);
            }
        }
    }


    /**
     * Always writes a header and the result code; what follows depends on whether malware info was
     * passed.
     */
    public void writeSingleScanResult(int resultCode,
                                             @NonNull SingleScanElement element,
                                             @Nullable MalwareInfo malwareInfo) {

        SDKLogger.instantLog(this.logPath,
                             TAG,
                             "============== FILE SCAN RESULT ==============",
                             true);

        SDKLogger.instantLog(this.logPath,
                             TAG,
                             "scan result: " + resultCode,
                             true);

        // Without malware info, the target path is logged explicitly; with it, only the info's own
        // toString is written in place of the path.
        if (malwareInfo == null) {

            SDKLogger.instantLog(this.logPath,
                                 TAG,
                                 "scan file path: " + element.getTargetPath(),
                                 true);

            SDKLogger.instantLog(this.logPath, TAG, "no malware is detected.", true);
        }
        else {

            SDKLogger.instantLog(this.logPath, TAG, malwareInfo.toString(), true);
        }
    }
}
