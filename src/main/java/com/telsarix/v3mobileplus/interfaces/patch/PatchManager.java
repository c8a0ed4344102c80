/*
 * Decides on a background thread whether a newer build exists and tells a list of listeners. The
 * worker reads a build number from a remote INI file and compares it with the installed package's
 * versionCode. checkPatch stores the listeners and starts the worker, and stopPatch interrupts a
 * live worker and reports false. A synchronized flag lets only the first report through, and it is
 * never cleared, so each instance delivers at most one result.
 */
package com.telsarix.v3mobileplus.interfaces.patch;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.telsarix.v3mobileplus.interfaces.V3MobilePlusResultListener;
import com.telsarix.v3mobileplus.interfaces.http.HttpConnectionMgr;
import com.telsarix.v3mobileplus.interfaces.installer.INIFileParser;

import java.io.InputStream;
import java.util.ArrayList;

public class PatchManager {
	private static final String BLDINFO_URL = "http://update.example/v3mobileplus/BldInfo.ini";
	private static final String V3_M_P_PACKAGE = "com.telsarix.v3mobileplus";
	private static final String SECTION_NAME = "Build";
	private static final String KEY_NAME = "BuildNumber";
	/**
	 * Escaped because String.split takes a regular expression and a bare dot would match any
	 * character.
	 */
	private static final String DELIM="\\.";
	private static final int TIMEOUT_MAX = 20000;
	/**
	 * The worker reads this when it connects, so call setTimeout before checkPatch.
	 */
	private int mTimeOut = TIMEOUT_MAX;

	class ThreadDownLoadVerFile extends Thread {
		private Context mContext = null;

		ThreadDownLoadVerFile(Context context) {
			mContext = context;
		}

		/**
		 * Internet 로부터 InputStream을 가져와 파싱하는 method이다.
		 * @return <pre>
		 *  InputStream을 가져와 파싱한 Build Version 값 (실패 시 0)
		 * </pre>
		 */
		private int getNewVersion() {
			// Stays 0 on any failure, and since 0 is never greater than an installed versionCode,
			// a failed download reports no update.
			int iNewer = 0;
			HttpConnectionMgr conn = null;
			InputStream is = null;

			try {
				conn = new HttpConnectionMgr();
				
				int res = conn.setUrlAndConnection(BLDINFO_URL, mTimeOut);
				if(res < 0)
				{
					return iNewer;
				}
				
				is = conn.getInputStreamFromInternet();
				if (is == null)
					return iNewer;

				// Ini 파일 파싱
				INIFileParser ip = new INIFileParser();
				try {
					ip.doParsing(is);
					String version = ip.getValue(SECTION_NAME, KEY_NAME);

					if (version != null && version.length() > 0) {
						String [] verStr = version.split(DELIM);
						iNewer = Integer.valueOf(verStr[3]);
					}
				} catch (Exception e) {
				}
				is.close();
			} catch (Exception e) {
			}

			return iNewer;
		}

		private int getCurrentVersion() {
			int iCurrent = 0;

			// Any lookup failure, such as the package not being installed, leaves the current
			// version at 0.
			try {
				PackageManager PM = mContext.getPackageManager();
				PackageInfo PI = PM.getPackageInfo(V3_M_P_PACKAGE, PackageManager.GET_META_DATA);
				iCurrent = PI.versionCode;
			} catch (Exception e) {
			}

			return iCurrent;
		}

		@Override
		public void run() {
			boolean bResult = false;
			try {
				int newVersion = getNewVersion();
				int currVersion = getCurrentVersion();

				// For example, a server build of 456 against an installed 450 reports true, while
				// an equal or lower number reports false.
				if (newVersion > currVersion)
					bResult = true;
				
				// After stopPatch interrupts the worker it has already reported false, so the
				// worker stays silent.
				if (!Thread.currentThread().isInterrupted()) {
					PatchManager.this.notifyListeners(bResult);
				}
			} catch (Exception e) {
			}
		}
	}

	private ThreadDownLoadVerFile mThreadDnFile = null;
	private ArrayList<V3MobilePlusResultListener> mListener = null;
	private boolean mNotified = false;

	// The worker and stopPatch may both report; listeners get the first result only.
	private synchronized void notifyListeners(boolean update) {
		// The second reporter, whether the worker or stopPatch, returns here.
		if(mNotified)
			return;
		mNotified = true;
		if(mListener != null && mListener.size() > 0) {
			for(V3MobilePlusResultListener listener : mListener) {
				listener.OnPatchState(update);
			}
		}
	}

	/**
	 * PatchManager 객체를 생성한다.<br/>
	 */
	public PatchManager() {
	}

	/**
	 * 최신버전 패치 설치여부를 확인한다.<br/>
	 */
	public void checkPatch(Context context, ArrayList<V3MobilePlusResultListener> listener) {
		mListener = listener;
		mThreadDnFile = new ThreadDownLoadVerFile(context);
		mThreadDnFile.start();
	}
	
	public void setTimeout(int timeout)
	{
		mTimeOut = timeout;
	}

	public void stopPatch() {
		// Once the worker has finished it has already reported, so nothing is sent again.
		if(mThreadDnFile != null && mThreadDnFile.isAlive()) {
			mThreadDnFile.interrupt();
			notifyListeners(false);
		}
	}
}
