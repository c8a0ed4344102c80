package com.telsarix.enginesdk.rc;

import android.support.annotation.Nullable;

public class RootCheckSetting {
    /**
     * Only one callback exists per process. A later setCallback replaces the earlier one, and null
     * stops further calls.
     */
    @Nullable
    private static HookingCheckCallback hookingCheckCallback = null;

    /**
     * Passes the given code to the registered hooking check callback, if any.
     *
     * @param code
     */
    public static void callMethod(int code) {
        if (hookingCheckCallback != null) {
            hookingCheckCallback.resultCallback(code);
        }
    }

    /**
     * Sets the callback invoked when method hooking is detected.
     *
     * @param callback
     */
    public static void setCallback(@Nullable HookingCheckCallback callback) {
        RootCheckSetting.hookingCheckCallback = callback;
    }
}
