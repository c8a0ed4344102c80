package com.telsarix.enginesdk.up;

import android.os.Build;

import java.util.Map;

/**
 * JNI bridge to the updater engine in libEngineManager. The engine is process-wide: every
 * wrapper, whether made by Updater or by UpdateAsyncTask, talks to the same loaded updater.
 */
public class EngineManagerWrapper {

    public EngineManagerWrapper(Object owner) {
    }

    /**
     * The device's primary ABI, which names the asset folder of the engine files.
     */
    public static String getCurrentABI() {
        return Build.SUPPORTED_ABIS[0];
    }

    public native int loadUpdater(String updaterPath);

    public native int initUpdater(String telsarixPath, int apiLevel);

    public native int unloadUpdater();

    public native int checkLicenseValidity(String serialNum, String packageName);

    public native int getOperationFlag();

    public native int getUpdaterVersion(StringBuffer buffer);

    public native int getSuarezVersion(StringBuffer buffer);

    public native int getVersionAll(Map<String, String> versions);

    public native int getMinAPILevel();

    public native int getMaxAPILevel();

    public native int setDebugOption();

    public native int startUpdate(UpdateElement element, UpdateResult result);

    public native int getUpdateInfo(CallbackInfo info);

    public native int cancelUpdate();
}
