package com.telsarix.enginesdk;

/**
 * Class that manages the TelsaRix SDK feature operation.
 */
class SDKOperationManager {
    private static SDKOperationManager INSTANCE = new SDKOperationManager();
    private int operationFlag = 0;

    /**
     * Flag class of SDK feature operation
     */
    protected static class OPERATION_FLAG {
        protected static final int PUA_SCAN = 0x0001;
        protected static final int SPECIFIED_PATH_SCAN = 0x0002;
        protected static final int R_SCAN = 0x0004;
        protected static final int CLOUD_SCAN = 0x0008;
    }

    /**
     * Get instance of SDK feature operation manager
     * Singleton Pattern
     * @return instance of SDK feature operation manager
     */
    protected static SDKOperationManager getInstance() { return INSTANCE; }

    /**
     * Check allowed operation
     * @param operation operation
     * @return if allowed, return true
     */
    protected boolean isAllowedOperation(int operation) {
        // True if any bit of the given mask is allowed, not only when all of them are.
        return (operationFlag & operation) > 0;
    }

    /**
     * Set operation flag
     * @param flag operation flag
     *
     * @see OPERATION_FLAG
     */
    protected void setOperationFlag(int flag) {
        // Replaces the whole mask, so flags not included here are switched off.
        operationFlag = flag;
    }
}
