/*
 * Holds crash data for one engine: its ID and a list of entries, each pairing a command ID with
 * that command's request time. All fields are final and are set only by package-private
 * constructors.
 */
package com.telsarix.enginesdk;

import java.util.ArrayList;

public class CrashEngineInfo
{

    public final int engineID;
    public final ArrayList<CrashInfo> infoList;

    CrashEngineInfo(int engineID, ArrayList<CrashInfo>infoList)
    {
        this.engineID = engineID;
        // The list reference is stored as passed in, so later changes the caller makes to that
        // list show through here.
        this.infoList = infoList;
    }

    public static class CrashInfo
    {
        public final int commandID;
        public final long requestTime;

        CrashInfo(int commandID, long requestTime)
        {
            this.commandID = commandID;
            this.requestTime = requestTime;
        }
    }
}
