/*
 * Gathers diagnostic text about the device and its software. It produces a device and application
 * summary, a list of installed applications showing whether each APK path exists, and the output
 * of shell commands, including a listing of every directory on the PATH variable. Each method
 * builds one newline-separated string in a StringBuilder. getFileListInEnvPaths calls
 * getShellCmdResult once per directory.
 */
package com.telsarix.enginesdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telsarix.enginesdk.up.EngineManagerWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class InformationGetter
{

    protected static String getAppInfo(Context context) {
        // Stays null, and is returned as null, when context is null, when the supported ABI list
        // is null, or when the package lookup throws NameNotFoundException.
        String result = null;

        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            String installPackageName = packageManager.getInstallerPackageName(packageName);
            StringBuilder appInfo = new StringBuilder();
            String[] abiInfo = SDKUtils.getDeviceSupportedABIs(context);

            if (null != abiInfo) {
                String currentABI = EngineManagerWrapper.getCurrentABI();

                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                    appInfo.append("[DEVICE INFORMATION]").append("\n - OS_VERSION: " + Build.VERSION.RELEASE)
                            .append("\n - API_LEVEL: " + Build.VERSION.SDK_INT);

                    // 앞 항목을 먼저 붙이고 현재 ABI는 다음 차례에 붙인다
                    String delimeter = "\n - CPU_ABI:";
                    // For {"arm64-v8a", "armeabi-v7a"} the loop appends the label and then "
                    // arm64-v8a", and the append after the loop adds " armeabi-v7a". An empty
                    // array leaves only the label.
                    for (String abi : abiInfo) {
                        appInfo.append(delimeter);
                        delimeter = " " + abi;
                    }
                    appInfo.append(delimeter).append("\n - DEVICE_MODEL: " + Build.MANUFACTURER + " " + Build.MODEL)
                            .append("\n - FIRMWARE_STRING: " + Build.FINGERPRINT)
                            .append("\n[APPLICATION INFORMATION]")
                            .append("\n - PACKAGE_NAME: " + packageName)
                            .append("\n - APPLICATION_VERSION: " + packageInfo.versionName + " (versionCode " + packageInfo.versionCode + ")")
                            .append("\n - INSTALL_MARKET: " + installPackageName)
                            .append("\n - APPLICATION_ABI: " + currentABI);
                    result = appInfo.toString();
                } catch (PackageManager.NameNotFoundException e) {
                    return result;
                }
            }
        }

        return result;
    }

	protected static String getApplicationList(Context context)
	{
		StringBuilder sb = new StringBuilder();
		if(context == null)
			return null;
		
		// GET_UNINSTALLED_PACKAGES also includes packages that were uninstalled while keeping
		// their data, so a listed publicSourceDir may not exist; the isExist value shows this.
		List<ApplicationInfo> installList = context.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		
		sb.append("[getInstalledApplications]\n");
		for(ApplicationInfo info : installList)
		{
			// Each entry is two lines: the label with the package name, then the APK path and
			// whether a file exists there.
			sb.append((String)context.getPackageManager().getApplicationLabel(info) + "(" + info.packageName + ")\n" +
					info.publicSourceDir + ", isExist: " + new File(info.publicSourceDir).exists() + "\n");
		}
		
		return sb.toString();
	}

	protected static String getFileListInEnvPaths() throws Exception
	{
		String path = System.getenv("PATH");
		// PATH entries are split on ':', and each directory gets its own "ls -l" run, whose output
		// starts with its own "[ls -l dir]" header.
		String[] pathList = path.split(":");
		StringBuilder strBuffer = new StringBuilder();

		for(String str : pathList)
		{
			strBuffer.append(getShellCmdResult("ls -l " + str));
		}

		return strBuffer.toString();
	}

	protected static String getShellCmdResult(String cmd) throws Exception
	{
		InputStream inStream = null;
		InputStreamReader inStreamReader = null;
		BufferedReader reader = null;
		StringBuilder result = new StringBuilder();

		if(cmd == null)
			return null;

		try
		{
			// Runtime.exec splits the string on whitespace and starts the program directly without
			// a shell, so pipes, redirection or quoting in cmd are not interpreted.
			Process process = Runtime.getRuntime().exec(cmd);
			// Only standard output is read; anything the command writes to standard error is not
			// captured.
			inStream = process.getInputStream();
			inStreamReader = new InputStreamReader(inStream);
			reader = new BufferedReader(inStreamReader);
			String oneline;

			result.append("[" + cmd + "]\n");

			// Reading runs until end of stream, so this blocks until the process closes its
			// output.
			while((oneline = reader.readLine()) != null)
			{
				result.append(oneline + "\n");
			}
		}
		finally
		{
			// Close failures are swallowed so they cannot replace an exception from exec or
			// reading, which still propagates to the caller.
			if(inStream != null)
				try
				{
					inStream.close();
				}
				catch (Exception e) { }
			if(inStreamReader != null)
				try
				{
					inStreamReader.close();
				}
				catch (Exception e) {    }
			if(reader != null)
				try
				{
					reader.close();
				}
				catch (Exception e) {
				}
		}

		// The result is a "[cmd]" header line followed by each output line, each ending in a
		// newline.
		return result.toString();
	}

}
