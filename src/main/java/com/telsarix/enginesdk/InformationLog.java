package com.telsarix.enginesdk;

import android.content.Context;

/**
 * 기동 환경 분석용 Information 로그를 생성하는 클래스
 */
class InformationLog
{
	private static final String TAG = "InformationLog";
	
	/**
	 * Each line becomes its own log record. A null contents string throws, and make() reports that
	 * as -1.
	 */
	private static void logString(String contents, String logPath)
	{
		String[] list = contents.split("\n");
		
		for(String line : list)
			SDKLogger.instantLog(logPath, TAG, line, true);
	}

	/**<PRE>
	 * Information log 생성
	 * 
	 * @param logPath 로그 파일 경로
	 * @return
	 * 		0 : 성공
	 * 		-1 : 실패 </PRE>
	 */
	protected static int make(Context context, String logPath)
	{
		int result = 0;
		if(context == null || logPath == null)
			return -1;
		
		// The first failing step stops the remaining ones. Lines already written stay in the log.
		try
		{
			SDKLogger.instantLog(logPath, TAG, "[Information log]", false);
			
			// Application List
			logString(InformationGetter.getApplicationList(context), logPath);
			
			// package list, process list
			logString(InformationGetter.getShellCmdResult("pm list packages"), logPath);
			logString(InformationGetter.getShellCmdResult("ps"), logPath);
			
			// /lib, /lib64 status check
			logString(InformationGetter.getShellCmdResult("ls -l /system/lib"), logPath);
			logString(InformationGetter.getShellCmdResult("ls -l /system/lib64"), logPath);
			
			// /system/framework
			logString(InformationGetter.getShellCmdResult("ls -l /system/framework"), logPath);
			
			// environment path
			logString(InformationGetter.getFileListInEnvPaths(), logPath);
			
			// mount status
			logString(InformationGetter.getShellCmdResult("mount"), logPath);
			
			logString(InformationGetter.getShellCmdResult("getprop"), logPath);
		}
		catch(Exception e)
		{
			result = -1;
		}
		
		return result;
	}

}
