/*
 * An immutable request to scan one file: five final fields are set only in the constructor. The
 * Builder takes the path up front and lets the scope be changed. At build it fixes installed and
 * recursion to false and the cloud type to NONE.
 */
package com.telsarix.enginesdk.av;

import android.support.annotation.NonNull;

import com.telsarix.enginesdk.AntiVirus;

/**
 * One file to scan. The package-private constructor stores raw values and bypasses the Builder's
 * defaults (scan scope MALWARE_ONLY, no cloud scan).
 */
public class SingleScanElement {

    /**
     * Package-private, so AVSymTable can read these fields directly and compare them with the
     * values it reads by reflection.
     */
    final String targetPath;
    final int scanScope;
    final boolean installed;
    final boolean recursiveScanOn;
    final int cloudScanType;

    SingleScanElement(String targetPath, int scanScope, boolean installed, boolean recursiveScanOn, int cloudScanType) {
        this.targetPath = targetPath;
        this.scanScope = scanScope;
        this.installed = installed;
        this.recursiveScanOn = recursiveScanOn;
        this.cloudScanType = cloudScanType;
    }

    public int getCloudScanType() {
        return cloudScanType;
    }

    public int getScanScope() {
        return scanScope;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public boolean isInstalled() {
        return installed;
    }

    public boolean isRecursiveScanOn() {
        return recursiveScanOn;
    }

    @Override
    public String toString() {
        return "target path: " + this.targetPath +
               ", scan scope: " + this.scanScope +
               ", installed: " + this.installed +
               ", recursive scan: " + this.recursiveScanOn +
               ", cloud scan type: " + this.cloudScanType;
    }

    public static class Builder {

        private final String targetPath;
        private int scanScope = AntiVirus.SCAN_SCOPE.MALWARE_ONLY;

        /**
         * The path is fixed when the Builder is made, so one Builder always builds elements for
         * the same path.
         */
        public Builder(@NonNull String targetPath) {
            this.targetPath = targetPath;
        }

        /**
         * installed and recursiveScanOn can be true only through the package-private constructor;
         * a Builder always sets both to false.
         */
        public SingleScanElement build() {
            return new SingleScanElement(targetPath, scanScope, false, false, AntiVirus.CLOUD_SCAN_TYPE.NONE);
        }

        public Builder setScanScope(int scanScope) {
            this.scanScope = scanScope;
            return this;
        }
    }
}
