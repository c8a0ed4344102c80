package com.telsarix.enginesdk.av;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

/**
 * JNI bridge to the anti-malware engine, served by libEngineManager (loaded by SDKManager). The
 * engine and its scan and sending state live on the native side, so every instance (AntiVirus,
 * each list scan task) works on the same engine.
 */
public class EngineManagerWrapper {

    public EngineManagerWrapper(@NonNull Object owner) {

    }

    /**
     * The device's primary ABI, which names the asset folder of the engine file.
     */
    public static String getCurrentABI() {
        return Build.SUPPORTED_ABIS[0];
    }

    public native int loadEngine(String enginePath);

    public native int unloadEngine();

    public native int getEngineVersion(StringBuffer version);

    public native int getSignatureVersion(StringBuffer version);

    public native int getMinAPILevel();

    public native int getMaxAPILevel();

    public native int getVersionAll(Map<String, String> versions);

    public native int scanFile(SingleScanElement element, MalwareInfo malwareInfo);

    public native int scanList(ListScanElement element, ListScanResult scanResult);

    public native int getScanStatus(ListScanResult scanResult);

    public native int cancelScanList();

    public native int setAllowFileSending(SendingFileProperties sendingFileProperties);

    public native int getReadyFileCountToSend();

    public native int sendFiles(Context context, @Nullable Handler handler);

    public native int stopSendingFiles();
}
