package com.telsarix.enginesdk.av;

import android.support.annotation.NonNull;

/**
 * One file to scan. The package-private constructor stores raw values and bypasses the Builder's
 * defaults (scan scope MALWARE_ONLY, no cloud scan).
 */
public class SingleScanElement {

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
        private int scanScope = 1;
        private boolean installed = false;
        private boolean recursiveScanOn = false;
        private int cloudScanType = 0;

        public Builder(@NonNull String targetPath) {
            this.targetPath = targetPath;
        }

        public SingleScanElement build() {
            return new SingleScanElement(targetPath, scanScope, installed, recursiveScanOn, cloudScanType);
        }

        public Builder setCloudScanType(int cloudScanType) {
            this.cloudScanType = cloudScanType;
            return this;
        }

        public Builder setInstalled(boolean installed) {
            this.installed = installed;
            return this;
        }

        public Builder setRecursiveScan(boolean recursiveScanOn) {
            this.recursiveScanOn = recursiveScanOn;
            return this;
        }

        public Builder setScanScope(int scanScope) {
            this.scanScope = scanScope;
            return this;
        }
    }
}
