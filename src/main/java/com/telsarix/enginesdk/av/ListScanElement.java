/*
 * Immutable once built: all four fields are final and set only in the constructor. The Builder
 * gathers the target directory and the recursion flag, and it fills the scope and the cloud type
 * from AntiVirus constants when build runs.
 */
package com.telsarix.enginesdk.av;

import com.telsarix.enginesdk.AntiVirus;

/**
 * A folder to scan, its subfolders too when recursive. A null target directory means the
 * installed applications. The package-private constructor stores raw values and bypasses the
 * Builder's defaults (scan scope MALWARE_ONLY, no cloud scan).
 */
public class ListScanElement {

    /**
     * Package-private, so code in the same package such as AVSymTable can read these fields
     * directly by name.
     */
    final String targetDirectory;
    final int scanScope;
    final boolean recursiveScanOn;
    final int cloudScanType;

    ListScanElement(String targetDirectory, int scanScope, boolean recursiveScanOn, int cloudScanType) {
        this.targetDirectory = targetDirectory;
        this.scanScope = scanScope;
        this.recursiveScanOn = recursiveScanOn;
        this.cloudScanType = cloudScanType;
    }

    public int getCloudScanType() {
        return cloudScanType;
    }

    public int getScanScope() {
        return scanScope;
    }

    public String getTargetDirectory() {
        return targetDirectory;
    }

    public boolean isRecursiveScanOn() {
        return recursiveScanOn;
    }

    @Override
    public String toString() {
        // A null target directory prints as "null" through string concatenation.
        return "target directory: " + this.targetDirectory +
               ", scan scope: " + this.scanScope +
               ", recursive scan: " + this.recursiveScanOn +
               ", cloud scan type: " + this.cloudScanType;
    }

    public static class Builder {

        private String targetDirectory = null;
        private boolean recursiveScanOn = false;

        /**
         * Each call makes a new element, so one Builder can produce several elements with its
         * settings changed between calls.
         */
        public ListScanElement build() {
            return new ListScanElement(targetDirectory, AntiVirus.SCAN_SCOPE.MALWARE_ONLY, recursiveScanOn,
                                       AntiVirus.CLOUD_SCAN_TYPE.NONE);
        }

        /**
         * Returns this so that the setters can be chained before build.
         */
        public Builder setRecursiveScan(boolean recursiveScanOn) {
            this.recursiveScanOn = recursiveScanOn;
            return this;
        }

        public Builder setTargetDirectory(String targetDirectory) {
            this.targetDirectory = targetDirectory;
            return this;
        }
    }
}
