/*
 * Runs a verification routine by resolving a class and a static no-argument method through
 * reflection, using names produced by Native.a, and invoking it. The int result code arrives later
 * through callOnEndVerification, which forwards it to the listener that beginVerification stored.
 */
package com.lorsalin.app_shields;

import com.goggles.Native;

import java.lang.reflect.Method;

public class LocalShield {
    public interface OnEndVerificationListener {
        void onEndVerification(int result);
    }

    /**
     * Result codes passed to the listener, where 0 means success.
     */
    public static final int SUCCESS = 0;
    public static final int INVALID_SIGNATURE = 1;
    public static final int DETECTED_ROOTED_DEVICE = 2;
    public static final int DETECTED_DEBUGGING_ATTACK = 3;
    public static final int DETECTED_USB_DEBUGGING = 4;
    /**
     * A later beginVerification call replaces the stored listener.
     */
    public static OnEndVerificationListener listener;

    public static void beginVerification(OnEndVerificationListener l) {
        listener = l;

        try {
            Class<?> clazz = Class.forName(Native.a("000004ba87c914d076f7aca688257431bc1fd24f895e6809300b00420a986bcff8ff7fb4"));
            Method method = clazz.getDeclaredMethod(Native.a("000004a230578ee92da3aa66e9e3545a23713469"), new Class<?>[0]);
            // The receiver is null because the method is static, and any lookup or invoke failure
            // is swallowed without a result code.
            method.invoke(null);
        } catch (Exception ex) {
        }
    }

    public static void callOnEndVerification(int result) {
        // Throws NullPointerException if beginVerification never stored a listener.
        listener.onEndVerification(result);
    }
}
