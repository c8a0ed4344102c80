package com.telsarix.enginesdk.rc;

/**
 * Called through RootCheckSetting.callMethod when the engine detects hooking.
 */
public interface HookingCheckCallback {
    void resultCallback(int code);
}
