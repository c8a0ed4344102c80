/*
 * Holds the outcome of one app check, an integer result and a description filled in from within
 * the package, with nested groups of constants for check types and result codes.
 */
package com.telsarix.enginesdk.rc;

public class AppCheck {
    public class MemCheckResult
    {
        public static final int NORMAL_MEM = 0;
        public static final int ALTERED_MEM = 1;
    }

    public class AppStateResult
    {
        public static final int GET_DATA_FAILED = -2;
        public static final int INVALID_DATA = -3;
        public static final int NOT_AVAILABLE = -1;
        public static final int NORMAL = 0;
        public static final int TAMPERED = 1;
    }

    public class Type
    {
        public static final int CHECK_API_HOOKING = 2001;
        public static final int CHECK_APP_STATE = 2002;
        public static final int CHECK_MEM_ATTACK = 2003;
    }

    /**
     * RCSymTable matches this field against the sentinel 100 to record its runtime name in slot
     * 51.
     */
    int result;

    String description;

    AppCheck()
    {

    }

    public String getDescription()
    {
        return description;
    }

    public int getResult()
    {
        return result;
    }
}
