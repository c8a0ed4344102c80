package com.telsarix.enginesdk.rc;

import java.util.Map;

/**
 * JNI bridge to the RootChecker engine in libEngineManager. The engine is process-wide, so every
 * wrapper talks to the same loaded engine and rule file.
 */
public class EngineManagerWrapper {

    public EngineManagerWrapper(Object owner) {
    }

    public static String getCurrentABI() {
        return com.telsarix.enginesdk.up.EngineManagerWrapper.getCurrentABI();
    }

    public native int loadEngine(String enginePath, String packageCodePath);

    public native int unloadEngine();

    public native int check(RootCheckElement element, RootCheckInfo info);

    public native int getEngineVersion(StringBuffer buffer);

    public native int getSignatureVersion(StringBuffer buffer);

    public native int getVersionAll(Map<String, String> versions);

    public native int getMinAPILevel();

    public native int getMaxAPILevel();

    public native int setDebugOption();
}
