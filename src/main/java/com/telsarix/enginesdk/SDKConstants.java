/*
 * Shared constants: ABI directory names, library path prefixes built from them, a supported API
 * level range, and integer IDs for engine targets.
 */
package com.telsarix.enginesdk;

import java.io.File;

public class SDKConstants {
    public static final String LIB_DIR_NAME = "lib";
    public static final String ABI_ARM32 = "armeabi";
    public static final String ABI_ARM32_V7A = "armeabi-v7a";
    public static final String ABI_ARM64 = "arm64-v8a";
    public static final String ABI_X86 = "x86";

    /**
     * Relative prefixes ending in a separator, such as lib/armeabi/ where the separator is a
     * slash, so a library file name can be appended directly.
     */
    public static final String ABI_LIB_ARM32 = LIB_DIR_NAME + File.separator + ABI_ARM32 + File.separator;
    public static final String ABI_LIB_ARM64 = LIB_DIR_NAME + File.separator + ABI_ARM64 + File.separator;
    public static final String ABI_LIB_X86 = LIB_DIR_NAME + File.separator + ABI_X86 + File.separator;

    public static final int SUPPORTED_MIN_API_LEVEL = 10;
    public static final int SUPPORTED_MAX_API_LEVEL = 25;

    /**
     * Distinct integers 0 to 6, one for each target.
     */
    public static final int TARGET_ID_AV_ENGINE = 0;
    public static final int TARGET_ID_RC_ENGINE = 1;
    public static final int TARGET_ID_UPDATER = 2;
    public static final int TARGET_ID_AV_DATA = 3;
    public static final int TARGET_ID_RC_DATA = 4;
    public static final int TARGET_ID_ENGINE_MANAGER = 5;
    public static final int TARGET_ID_SUAREZ = 6;
}
