/*
 * Records which scan kinds are restricted, as four flags that can only be turned on.
 * setLimitedOperation accepts a bitmask of LIMITATION_FLAG values, while isLimitedOperation asks
 * about one value at a time.
 */
package com.telsarix.enginesdk;

/**
 * EngineManager 개별 엔진의 제약 사항을 설정한다. 
 */
class LimitedOperationSetter
{
    static class LIMITATION_FLAG
    {
        /**
         * The values are distinct powers of two so they can be OR-ed into one mask.
         */
        protected static final int PUA_SCAN = 1;
        protected static final int SPECIFIED_PATH_SCAN = 2;
        protected static final int R_SCAN = 4;
        protected static final int CLOUD_SCAN = 8;
    }

    private boolean isLimitedPuaScan = false;
    private boolean isLimitedSpecifiedPathScan = false;
    private boolean isLimitedRScan = false;
    private boolean isLimitedCloudScan = false;

    protected LimitedOperationSetter() { }

    protected boolean isLimitedOperation(int target)
    {
        boolean result = false;
        // target must be exactly one flag value; a combined mask such as 3 matches no case and
        // yields false.
        switch (target)
        {
            case LIMITATION_FLAG.PUA_SCAN:
                result = isLimitedPuaScan;
                break;
            case LIMITATION_FLAG.SPECIFIED_PATH_SCAN:
                result = isLimitedSpecifiedPathScan;
                break;
            case LIMITATION_FLAG.R_SCAN:
                result = isLimitedRScan;
                break;
            case LIMITATION_FLAG.CLOUD_SCAN:
                result = isLimitedCloudScan;
                break;
        }

        return result;
    }

    protected void setLimitedOperation(int target)
    {
        // Each bit is tested on its own and no flag is ever reset. For example,
        // setLimitedOperation(5) turns on PUA_SCAN and R_SCAN and leaves earlier settings in
        // place.
        if ((target & LIMITATION_FLAG.PUA_SCAN) > 0)
            isLimitedPuaScan = true;
        if ((target & LIMITATION_FLAG.SPECIFIED_PATH_SCAN) > 0)
            isLimitedSpecifiedPathScan = true;
        if ((target & LIMITATION_FLAG.R_SCAN) > 0)
            isLimitedRScan = true;
        if ((target & LIMITATION_FLAG.CLOUD_SCAN) > 0)
            isLimitedCloudScan = true;
    }
}
