/*
 * A bound service that lets one specific companion app drive the SDK's debug and report steps over
 * a binder interface. onCreate starts the logger and takes a snapshot of the installed
 * applications. Each binder call first looks up the calling uid in that snapshot. It then compares
 * SHA-1 digests of the caller's package name and of its single signing certificate with stored
 * values, and on a mismatch it stops the service and throws SecurityException. doCommand then maps
 * each ReportConstants command to an SDKManager call, a no-op, or ending the process.
 */
package com.telsarix.enginesdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.telsarix.digest.SHA;

import java.util.ArrayList;
import java.util.Arrays;

public class ReportService extends Service
{
	private static final String TAG = "ReportService";

	// SHA-1 digest of the package name allowed to call this service
	private final static byte[] SHA1_ARM_PACKAGE = new byte[] { 0x1d, 0x03, 0x28, 0x40, (byte) 0x8e, (byte) 0xa7, 0x2f, (byte) 0xa3, 0x75, (byte) 0xf1, (byte) 0x83, 0x62, (byte) 0x82, (byte) 0xfb, 0x2a, (byte) 0x84, 0x12, (byte) 0xd6, (byte) 0xac, (byte) 0xdd };

	/**
	 * This list is filled once in onCreate. An app installed later is not in it, so that app's
	 * calls fail verification until the service is created again.
	 */
	ArrayList<ApplicationInfo> mInstallApps;

	private final IReportServiceInterface.Stub binder = new IReportServiceInterface.Stub()
	{
		private ApplicationInfo getCallerApplicationInfo()
		{
			// getCallingUid gives the uid of the remote process for the binder call in progress.
			// If several apps share that uid, the first one listed is used.
			int uid = getCallingUid();
			for (ApplicationInfo a : mInstallApps)
			{
				if (a.uid == uid)
				{
					return a;
				}
			}
			return null;
		}

		private int report(ReportData data)
		{
			ReportService context = ReportService.this;

			int result = SDKManager.prepareReportSync(context);
			// A negative result from the prepare step is returned as is, and the report step is
			// skipped.
			if (result < 0) return result;

			return SDKManager.reportSync(context, data, ConnectivityManager.TYPE_WIFI);
		}

		private void terminate(int command, ReportData data)
		{
			SDKLogger.normalLog(TAG, "AhnReport Mobile requests to terminate by( " + command + ", " + data.issueID + " )");
			stopSelf();
			// System.exit ends the whole process inside this binder call, so the code after
			// terminate in doCommand is not reached.
			System.runFinalization();
			System.exit(0);
		}

		@SuppressLint("PackageManagerGetSignatures")
		private boolean verify()
		{
			ApplicationInfo caller = getCallerApplicationInfo();
			if (caller == null) return false;

			try
			{
				if (!Arrays.equals(SHA.SHA1(caller.packageName), SHA1_ARM_PACKAGE)) return false;

				Signature[] sign = getPackageManager().getPackageInfo(caller.packageName, PackageManager.GET_SIGNATURES).signatures;
				// A package signed with more than one certificate is refused, even if one of its
				// certificates matches.
				if (sign.length != 1) return false;
				if (Arrays.equals(SHA.SHA1(sign[0].toByteArray()), ReportServiceConstants.SHA1_ARM_SIGNATURE))
					return true;
				return false;
			}
			catch (Throwable ignored)
			{
			}
			// Reached when an exception, such as the caller's package no longer being found,
			// interrupts the checks.
			return false;
		}

		@Override
		public int doCommand(int command, ReportData info) throws RemoteException
		{
			if (info == null) throw new IllegalArgumentException();

			int result;

			if (!verify())
			{
				stopSelf();
				throw new SecurityException();
			}

			SDKLogger.normalLog(TAG, "request ( " + command + " ) by (" + info.issuer + " )");

			switch (command)
			{
				case ReportConstants.COMMAND_IDLE:
				case ReportConstants.COMMAND_REPRODUCE:
				case ReportConstants.COMMAND_REPORT_READY:
					result = 0;
					break;
				case ReportConstants.COMMAND_REPORT:
					result = report(info);
					break;
				case ReportConstants.COMMAND_REPRODUCE_PREPARE:
				case ReportConstants.COMMAND_REPRODUCE_DONE:
				case ReportConstants.COMMAND_REPORT_PREPARE:
					SDKManager.initDebugPriority(ReportService.this);
					terminate(command, info);
					result = 0;
					break;
				case ReportConstants.COMMAND_REPRODUCE_READY:
					SDKManager.setDebugMode(ReportService.this);
					result = 0;
					break;
				case ReportConstants.COMMAND_REPORT_DONE:
					terminate(command, info);
					result = 0;
					break;
				default:
					// Codes outside 0 to 8 get RET_NOT_SUPPORTED.
					result = SDKResultCode.RET_NOT_SUPPORTED;
					break;
			}

			return result;
		}

		@Override
		public String getSDKVersion(ReportData info) throws RemoteException
		{
			if (info == null) throw new IllegalArgumentException();

			if (!verify())
			{
				stopSelf();
				throw new SecurityException();
			}

			return SDKManager.getVersion();
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		SDKLogger.initialize(SDKManager.getNormalLogDirectory(this) + SDKContext.LOG_FILE_NAME);
		mInstallApps = (ArrayList<ApplicationInfo>) getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
	}
}
