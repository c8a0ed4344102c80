/*
 * Integer command IDs, grouped per engine module in nested classes. Each group numbers its
 * commands from 0, so the same value means different commands in different groups and is only
 * meaningful together with its group. RootChecker passes ROOT_CHECKER IDs to SDKCommandManager
 * when it opens a command record.
 */
package com.telsarix.enginesdk;

/**
 * Stores command IDs available in SDK.
 */
public class SDKCommand {
	
	/****
	 * Updater command ID
	 */
	public static final class UPDATER {
		/**
		 * IDs 0 to 5 (INITIALIZE through GET_VERSION_ALL) mean the same thing in all four groups;
		 * from 6 upward each group defines its own commands.
		 */
		public static final int INITIALIZE = 0;
		public static final int LOAD = 1;
		public static final int UNLOAD = 2;
		public static final int GET_MIN_SUPPORTED_API_LEVEL = 3;
		public static final int GET_MAX_SUPPORTED_API_LEVEL = 4;
		public static final int GET_VERSION_ALL = 5;
		public static final int GET_SUAREZ_VERSION = 6;
		public static final int GET_ENGINE_VERSION = 7;
		public static final int UPDATE = 8;
		public static final int CANCEL = 9;
		
	}
	
	/***********
	 * Root Checker command ID
	 */
	public static final class ROOT_CHECKER {
		/**
		 * RootChecker opens a command with one of these IDs and destroys it in a finally block,
		 * or, for a started asynchronous check, when the task calls done.
		 */
		public static final int INITIALIZE = 0;
		public static final int LOAD = 1;
		public static final int UNLOAD = 2;
		public static final int GET_MIN_SUPPORTED_API_LEVEL = 3;
		public static final int GET_MAX_SUPPORTED_API_LEVEL = 4;
		public static final int GET_VERSION_ALL = 5;
		public static final int GET_SIGNATURE_VERSION = 6;
		public static final int GET_ENGINE_VERSION = 7;
		/**
		 * Used both for a one-time asynchronous check (interval 0) and for startCheckSync; a
		 * nonzero interval uses START_CHECK_REPEAT instead.
		 */
		public static final int START_CHECK = 8;
		public static final int START_CHECK_REPEAT = 9;
		/**
		 * stopCheck only opens this command when a repeat check is active.
		 */
		public static final int STOP_CHECK = 10;
	}
	
	/****
	 * AntiVirus Command ID
	 */
	public static final class ANTI_VIRUS {
		public static final int INITIALIZE = 0;
		public static final int LOAD = 1;
		public static final int UNLOAD = 2;
		public static final int GET_MIN_SUPPORTED_API_LEVEL = 3;
		public static final int GET_MAX_SUPPORTED_API_LEVEL = 4;
		public static final int GET_VERSION_ALL = 5;
		public static final int GET_SIGNATURE_VERSION = 6;
		public static final int GET_ENGINE_VERSION = 7;
		public static final int SCAN_FILE = 8;
		public static final int SCAN_LIST = 9;
		public static final int CANCEL = 10;
		public static final int GET_READ_FILE_COUNT_TO_SEND = 11;
		public static final int SET_ALLOW_FILE_SENDING = 12;
		public static final int SEND_FILES = 13;
		public static final int STOP_SENDING_FILES = 14;
	}
	
	/****
	 * Engine Manager Command ID
	 */
	public static final class MANAGER {
		public static final int INITIALIZE = 0;
		public static final int LOAD = 1;
		public static final int UNLOAD = 2;
		public static final int GET_MIN_SUPPORTED_API_LEVEL = 3;
		public static final int GET_MAX_SUPPORTED_API_LEVEL = 4;
		public static final int GET_VERSION_ALL = 5;
		public static final int GET_ENGINE = 6;
		public static final int RESTORE = 7;
		public static final int RESTORE_STATIC = 8;
	}


}
