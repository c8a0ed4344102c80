/*
 * Command codes that a remote caller passes to ReportService.doCommand. The prepare, ready, run
 * and done steps for reproduce and report are numbered 1 to 8, and 0 means idle.
 */
package com.telsarix.enginesdk;

public class ReportConstants
{
	public static final int COMMAND_IDLE = 0;
	public static final int COMMAND_REPRODUCE_PREPARE = 1;
	public static final int COMMAND_REPRODUCE_READY = 2;
	public static final int COMMAND_REPRODUCE = 3;
	public static final int COMMAND_REPRODUCE_DONE = 4;
	public static final int COMMAND_REPORT_PREPARE = 5;
	public static final int COMMAND_REPORT_READY = 6;
	public static final int COMMAND_REPORT = 7;
	public static final int COMMAND_REPORT_DONE = 8;
}
