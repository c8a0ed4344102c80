/*
 * Lets a host app drive a separately installed companion package. It checks that the package is
 * installed and correctly signed, binds to the package's AIDL service, sends start, stop and
 * keepalive commands with a license key, and helps install the package. RmCtlV3MobilePlus records
 * the command and key and then binds. Because bindService is asynchronous, work on a fresh binding
 * runs later in onServiceConnected, which reads the recorded command. A start there pushes the
 * configuration bundle, registers the remote callback, notifies listeners and arms a keepalive
 * alarm that re-sends keepalive every minute through RmCtlV3MobilePlus. All state sits on a
 * singleton whose context getInstance sets, so getInstance must come first.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.telsarix.v3mobileplus.interfaces.installer.ProductInstaller;
import com.telsarix.v3mobileplus.interfaces.patch.PatchManager;

import java.util.ArrayList;
import java.util.Iterator;

public class V3MobilePlusCtl {
	public static final String TAG = "V3MobilePlus - AIDL";
	public static final boolean DEBUG = false;

	/**
	 * 해당 결과코드는 각 결과 코드 설명 참조
	 */
	public static final int ERR_FAILURE = -1;
	public static final int ERR_SUCCESS = 0;
	public static final int ERR_NOT_INSTALLED = 101;
	public static final int ERR_NEW_VERSION = 102;
	public static final int ERR_NOT_CONNECTABLE = 103;
	public static final int ERR_INVALIED_LICENSEKEY = 104;
	public static final int ERR_ASSET_APK = 105;
	public static final int ERR_ALREADY_NEW_INSTALLED = 106;

	/**
	 * 서명 확인 결과 코드
	 */
	public static final int ERR_V3M_NOT_FOUND = 201;
	public static final int ERR_V3M_NOT_CHECK = 202;
	public static final int ERR_V3M_NOT_SIGNING = 203;

	/**
	 * AIDL결과에 대한 응답값 파싱 코드
	 */
	private static final String RESPONSE_SUCCESS = "0";
	/**
	 * Concatenates to "-1|0". Remote replies use the same pipe-separated layout: the first field
	 * "0" means success, and on failure the second field holds the error code.
	 */
	private static final String RESPONSE_FAILURE = ERR_FAILURE + "|"
			+ ERR_SUCCESS;

	/**
	 * 패치 타임아웃 범위 (ms)
	 */
	private static final int PATCH_TIMEOUT_MAX = 20000;
	/**
	 * Millisecond bounds used by checkV3MPatchVersion(int) to clamp a timeout given in seconds.
	 */
	private static final int PATCH_TIMEOUT_MIN = 3000;

	/**
	 * 인트로 변경 적용 아이디
	 */
	private static final String INTRO_TYPE = "INTRO_TYPE";

	/**
	 * 인트로 타입
	 */
	public static final int INTRO_TYPE_DEFAULT = 0;
	public static final int INTRO_TYPE_TOAST = 1;

	/**
	 * 각 서비스 요청
	 */
	public static final int RMCTLV3_CMD_START = 1;
	public static final int RMCTLV3_CMD_STOP = 2;
	public static final int RMCTLV3_CMD_KEEPALIVE = 3;

	/**
	 * Static and replaced on every getInstance call. Every receiver registration, alarm and bind
	 * uses it, so a receiver is unregistered through whatever context is current at that moment.
	 */
	private static Context mCtx;

	private static V3MobilePlusCtl instance = null;
	private final String V3MOBILEPLUS_PACKAGENAME = "com.telsarix.v3mobileplus";
	private final String GOOGLEPLAY_INSTALL_URL = "market://details?id=com.telsarix.v3mobileplus";
	
	// KEEPALIVE 알람 주기 ( 1분 )
	private final long KEEPALIVE_TIME = 60000;

	/**
	 * The last command requested. onServiceConnected and the remote callback read it to decide
	 * what a new connection or a remote stop should do.
	 */
	private int mRmCtlCommand = RMCTLV3_CMD_START;
	/**
	 * Kept so the keepalive receiver can re-send commands without the caller supplying the key
	 * again.
	 */
	private String mLicenseKey = null;

	/**
	 * A null value means no live binding. It is set in onServiceConnected and cleared on
	 * disconnect or in closeAIDLBind.
	 */
	private IV3MobilePlusCommand mV3Command = null;
	private ArrayList<V3MobilePlusResultListener> mV3MPlusResultListener = null;
	private BroadcastReceiver mInstallAppReceiver = null;

	// KEEPALIVE관련
	private BroadcastReceiver mKeepaliveSendReciver = null;
	/**
	 * A timestamp string that serves both as the action of the keepalive alarm intent and as the
	 * receiver's filter. stopSetKeepaliveAlarm rebuilds an intent with this action so it can
	 * cancel the pending alarm.
	 */
	private String mAlarmActionName = null;

	// 설정값 
	private Bundle mConfiguration = new Bundle();
	
	/**
	 * V3MobilePlus 서비스로부터 명령을 전달받는 콜백
	 */
	private IV3MobileRemoteCallBack mCallback = new IV3MobileRemoteCallBack.Stub() {
		@Override
		public void remoteCallbackCommand(int actionCode)
				throws RemoteException {
			// 시작 명령이 아닐 때 종료 명령을 받으면 연결 해제
			if (mRmCtlCommand != RMCTLV3_CMD_START) {
				// A stop pushed by the remote side is ignored while the last local request was
				// start. After a stop or keepalive request, it tears the binding down.
				if (actionCode == RMCTLV3_CMD_STOP) {
					closeAIDLBind();
				}
			}
		}
	};

	/**
	 * Connection callbacks arrive after bindService returns, so the command to run is taken from
	 * mRmCtlCommand rather than passed in.
	 */
	ServiceConnection srvConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Stopping the alarm here means no keepalive fires while the binding is gone. Clearing
			// the proxy makes isV3MobileRunning and RmCtlV3MobilePlus treat the service as
			// unbound.
			stopSetKeepaliveAlarm();
			mV3Command = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Takes a snapshot, so the switch runs the command recorded when the bind was
			// requested.
			int commandType = mRmCtlCommand;
			mV3Command = IV3MobilePlusCommand.Stub.asInterface(service);

			switch (commandType) {
			case RMCTLV3_CMD_START:
				if (mV3Command != null) {
					// 설정값 적용 
					try {
						// The configuration is sent before the start request, so settings such as
						// the intro type apply to it. Failures are swallowed, so start continues
						// even if config or callback registration throws.
						mV3Command.setConfig(mConfiguration);
						mV3Command.registerCallback(mCallback);
					} catch (Exception e) {
					}
					

					// The reply is not inspected, and listeners receive OnV3MobilePlusStarted
					// whatever it says.
					requestWork(mRmCtlCommand,mLicenseKey);
					
					if (mV3MPlusResultListener != null
							&& mV3MPlusResultListener.size() > 0) {
						Iterator<V3MobilePlusResultListener> iter = mV3MPlusResultListener
								.iterator();
						while (iter.hasNext()) { 
							V3MobilePlusResultListener v3listener = iter.next();
							v3listener.OnV3MobilePlusStarted(); 
						}
					}

					// KEEP ALIVE 알람 설정
					startSetKeepaliveAlarm();
				}
				break;
			case RMCTLV3_CMD_STOP:
				if (mV3Command != null) {
					if (true == mV3Command.asBinder().isBinderAlive()) {
						// Reached when stop had to bind first. The stop is sent and the binding is
						// closed right away.
						requestWork(mRmCtlCommand, mLicenseKey);
						closeAIDLBind();
					}
				}
				break;
			case RMCTLV3_CMD_KEEPALIVE:
				if (mV3Command != null) {
					if (true == mV3Command.asBinder().isBinderAlive()) {

						try {
							/**
							 * 성공이 아닐 경우 서비스와의 연결을 끊는다.
							 */
							String response = requestWork(mRmCtlCommand,
									mLicenseKey);

							// For example, "-1|103" splits into "-1" and "103". The first field is
							// not "0", so the binding is closed, while a reply of "0" keeps it
							// open.
							String[] values = response.split("\\|");
							if (values[0].equals(RESPONSE_SUCCESS)) {

							} else {
								closeAIDLBind();
							}

						} catch (Exception e) {

						}
					}
				}
				break;
			}
		}
	};

	/**
	 * 설치 상태를 알려주는 클래스
	 */
	public class AppInstallerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// For a data URI of the form "package:name", the scheme-specific part is the bare
			// package name compared below.
			String packageName = intent.getData().getSchemeSpecificPart();
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				if (packageName.equals(V3MOBILEPLUS_PACKAGENAME)) {
					// 설치 성공
					if (mV3MPlusResultListener != null
							&& mV3MPlusResultListener.size() > 0) {
						Iterator<V3MobilePlusResultListener> iter = mV3MPlusResultListener
								.iterator();
						while (iter.hasNext()) {
							V3MobilePlusResultListener v3listener = iter.next();
							v3listener.OnInstallCompleted();
						}
					}
				}
			}
		}
	};

	public V3MobilePlusCtl() {
		mV3MPlusResultListener = new ArrayList<>();
	};

	/**
	 * Returns true exactly when the package manager finds the package. NameNotFoundException is
	 * swallowed and becomes false.
	 */
	private boolean checkV3MobilePlusInstalled() {
		PackageManager pm = mCtx.getPackageManager();
		boolean result = false;
		try {
			pm.getPackageInfo(V3MOBILEPLUS_PACKAGENAME, PackageManager.GET_CONFIGURATIONS);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	/**
	 * AIDL서비스 연결 끊기
	 * 
	 */
	private void closeAIDLBind() {
		// Unregisters the install receiver on every call. Then, only while the binder is alive, it
		// stops keepalive, unregisters the callback, clears the proxy and unbinds. Any exception
		// is swallowed, so teardown never throws to callers.
		try {
			// 설치 인터페이스 관련 설정 해제
			if (mInstallAppReceiver != null) {
				mCtx.unregisterReceiver(mInstallAppReceiver);
				mInstallAppReceiver = null;
			}

			// AIDL 서비스 관련 설정 해제
			if (mV3Command != null) {
				if (true == mV3Command.asBinder().isBinderAlive()) {

					// KEEPALIVE 해제
					stopSetKeepaliveAlarm();
					// 콜백 해제
					try {
						mV3Command.unregisterCallback(mCallback);
					} catch (RemoteException e) {

					}

					// The proxy is cleared before unbinding, so nothing running afterwards sees
					// the old proxy.
					mV3Command = null;
					mCtx.unbindService(srvConn);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 현재 클래스 인스턴스 가져오기
	 * 
	 * @param appCtx
	 *            ApplicationContext();
	 * @return 현재 클래스 인스턴스 (싱글톤)
	 */
	public static V3MobilePlusCtl getInstance(Context appCtx) {
		// Double-checked creation: the lock is taken only while no instance exists yet.
		if (instance == null) {
			synchronized (V3MobilePlusCtl.class) {
				if (instance == null) {
					instance = new V3MobilePlusCtl();
				}
			}
		}

		// Assigned even when the instance already existed, so the latest caller's context is used
		// from here on.
		mCtx = appCtx;

		return instance;
	}

	/**
	 * AIDL서비스에 작업 요청을 하고 결과값을 가져오는 함수
	 * 
	 * @param command
	 * @param licKey
	 * @return
	 */
	private String requestWork(int command, String licKey) {
		// The auth key is passed with every remote call, together with the caller's package name
		// and the license key.
		String cert = AuthManager.getInstance(mCtx).getAuthKey();

		// Falls back to "-1|103" when the remote call throws or mV3Command is null, so a caller that
		// reads the second field as its result reports ERR_NOT_CONNECTABLE.
		String result = ERR_FAILURE + "|" + ERR_NOT_CONNECTABLE;
		try {
			result = mV3Command.doTask(cert, command, mCtx.getPackageName(),
					licKey);
		} catch (RemoteException e) {
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 패치 유틸 타임아웃 처리부분
	 * 
	 * @param pm
	 * @param time
	 */
	private void setAlarmTime(final PatchManager pm, int time) {
		// A current-time action name lets this one-shot receiver hear only its own alarm.
		String actionName = String.valueOf(System.currentTimeMillis());
		Intent intent = new Intent(actionName);
		final PendingIntent sender = PendingIntent.getBroadcast(mCtx, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		final AlarmManager am = (AlarmManager) mCtx
				.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time now plus the timeout in milliseconds, waking the
		// device if needed.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time,
				sender);

		// Fires once after the timeout, stops the patch, cancels its own alarm and unregisters itself.
		BroadcastReceiver timeoutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent receivedIntent) {
				pm.stopPatch();
				am.cancel(sender);
				mCtx.unregisterReceiver(this);
			}
		};
		IntentFilter localIntentFilter = new IntentFilter(actionName);
		mCtx.registerReceiver(timeoutReceiver, localIntentFilter);

	}

	/**
	 * 인스톨 앱 적용 리시버
	 */
	private void setInstallAppIntentFilter() {
		// Package broadcasts carry a "package:" data URI, so the filter needs that scheme as well
		// as the action to match.
		IntentFilter intFilter = new IntentFilter();

		intFilter.addAction(android.content.Intent.ACTION_PACKAGE_ADDED);
		intFilter.addDataScheme("package");
		mInstallAppReceiver = new AppInstallerReceiver();
		mCtx.registerReceiver(mInstallAppReceiver, intFilter);
	}
	
	/**
	 * KEEPALIVE 설정
	 */
	private void startSetKeepaliveAlarm(){
		// The guard allows only one keepalive receiver and alarm at a time. Repeated starts do not
		// stack cycles.
		if (mKeepaliveSendReciver == null) {
			mAlarmActionName = String.valueOf(System.currentTimeMillis());
			Intent intent = new Intent(mAlarmActionName);
			PendingIntent sender = PendingIntent.getBroadcast(mCtx, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) mCtx
					.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ KEEPALIVE_TIME, sender);

			// When the alarm fires, keepalive goes through RmCtlV3MobilePlus. If the binder is
			// alive, the request is sent directly. Otherwise a bind is requested, and
			// onServiceConnected sends keepalive once connected.
			mKeepaliveSendReciver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					/**
					 * KEEPALIVE 명령을 전달하고 알람시간을 다시 설정
					 */
					RmCtlV3MobilePlus(RMCTLV3_CMD_KEEPALIVE, mLicenseKey);

					// AlarmManager.set is one-shot, so each firing re-arms itself with the
					// received intent. The action stays the same, and the next firing comes 60000
					// ms later.
					PendingIntent sender = PendingIntent.getBroadcast(mCtx,
							0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager am = (AlarmManager) mCtx
							.getSystemService(Context.ALARM_SERVICE);
					am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
							+ KEEPALIVE_TIME, sender);
				}
			};
			IntentFilter localIntentFilter = new IntentFilter(mAlarmActionName);
			mCtx.registerReceiver(mKeepaliveSendReciver, localIntentFilter);
		}
	}
	
	/**
	 * KEEPALIVE 해제
	 */
	private void stopSetKeepaliveAlarm(){

		if (mKeepaliveSendReciver != null) {
			Intent intent = new Intent(mAlarmActionName);
			PendingIntent sender = PendingIntent.getBroadcast(mCtx, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) mCtx
					.getSystemService(Context.ALARM_SERVICE);
			// The rebuilt PendingIntent has the same action and request code 0, so it matches the
			// armed alarm and cancel removes it.
			am.cancel(sender);

			mCtx.unregisterReceiver(mKeepaliveSendReciver);

			mKeepaliveSendReciver = null;
		}
	}

	/**
	 * V3MobilePlus와 AIDL 서비스로 연결을 시도 하는 함수
	 * 
	 * @return 결과 코드 (0:성공 / ERR_NOT_INSTALLED / ERR_NOT_CONNECTABLE)
	 */
	private int tryAIDLBind() {
		// Returns success both when a bind was requested and when a live binding already exists.
		// In the second case no new bind happens, so onServiceConnected will not run again.
		int result = ERR_SUCCESS;

		// 설치 여부 확인
		if (!checkV3MobilePlusInstalled()) {
			result = ERR_NOT_INSTALLED;
		} else {
			if (mV3Command == null
					|| true != mV3Command.asBinder().isBinderAlive()) {

				Intent connIntent = new Intent();
				// An explicit component names the service inside the companion package directly.
				connIntent.setComponent(new ComponentName(
						V3MOBILEPLUS_PACKAGENAME,
						"com.telsarix.v3mobileplus.interfaces.AppInterfaceService"));

				if (!mCtx.bindService(connIntent, srvConn,
						Context.BIND_AUTO_CREATE)) {
					result = ERR_NOT_CONNECTABLE;
				}

			}
		}

		return result;

	}

	/**
	 * V3MobilePlus에 대하여 제어 명령을 전달하는 함수
	 * 
	 * @param command
	 *            제어 명령 종류 ( 시작(1) / 종료(2) / KeepAlive(3) )
	 * @param licKey
	 *            라이센스 키
	 * @return 결과 코드 ( 성공(0) / 실패 (그외의 실패 코드) )
	 */
	synchronized public int RmCtlV3MobilePlus(int command, String licKey) {
		// Flow: a null key returns 104 and nothing is changed. If the package is missing, the
		// install receiver is dropped and 101 is returned. Otherwise the code binds, records the
		// command and key, and acts on the command only if the bind result was success.
		int result = ERR_SUCCESS;
		String responseCode = RESPONSE_SUCCESS;

		if (licKey == null) {
			result = V3MobilePlusCtl.ERR_INVALIED_LICENSEKEY;
		} else {
			// 설치 여부 재확인
			if (!ProductInstaller.isInstallationProduct(mCtx, V3MOBILEPLUS_PACKAGENAME)) {
				// 설치 인터페이스 관련 설정 해제
				if (mInstallAppReceiver != null) {
					mCtx.unregisterReceiver(mInstallAppReceiver);
					mInstallAppReceiver = null;
				}
				result = V3MobilePlusCtl.ERR_NOT_INSTALLED;
			} else {
				// AIDL 서비스 설정
				result = tryAIDLBind();

				// Recorded even when the bind failed, so a later connection callback runs this
				// command.
				this.mRmCtlCommand = command;
				this.mLicenseKey = licKey;
				
				if (result == ERR_SUCCESS) {
					switch (command) {
					
					// Returns 0 once the bind is accepted. The real start happens in
					// onServiceConnected, and its outcome is not reported here.
					case RMCTLV3_CMD_START:
						// onServiceConnected() 에서  처리됩니다.					
						break;
					case RMCTLV3_CMD_STOP:
						// Runs only over an existing live binding. If a bind was just requested,
						// the proxy is still null, this returns 0, and the stop is sent later in
						// onServiceConnected.
						if (mV3Command != null) {
							if (true == mV3Command.asBinder().isBinderAlive()) {
								try {
									responseCode = requestWork(command, licKey);
									// For example, "-1|103" gives values[1] = "103", so the result
									// is 103. A reply of exactly "0" leaves the result at 0.
									if (!responseCode.equals(RESPONSE_SUCCESS)) {
										String[] values = responseCode
												.split("\\|");
										result = Integer.valueOf(values[1]);
									}

									closeAIDLBind();

								} catch (Exception e) {
									closeAIDLBind();

									result = ERR_NOT_CONNECTABLE;
									break;
								}

							}
						}
						break;
					// If there was no binding yet, this returns ERR_NOT_CONNECTABLE even though a
					// bind was just requested. onServiceConnected will still send the keepalive.
					case RMCTLV3_CMD_KEEPALIVE:
						if (mV3Command != null) {
							if (true == mV3Command.asBinder().isBinderAlive()) {
								try {
									responseCode = requestWork(command, licKey);

									
									
								if (!responseCode.equals(RESPONSE_SUCCESS)) {
										String[] values = responseCode
												.split("\\|");
										result = Integer.valueOf(values[1]);
									}
									
								} catch (Exception e) {
									result = ERR_NOT_CONNECTABLE;
									break;
								}

							} else {
								result = ERR_NOT_CONNECTABLE;
								break;
							}
						} else {
							result = ERR_NOT_CONNECTABLE;
						}
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * 백신 엔진 패치 유틸 함수
	 */
	public void checkV3MPatchVersion() {
		// No timeout and no stop alarm here, so the patch check runs until PatchManager ends it.
		PatchManager pm = new PatchManager();
		pm.checkPatch(mCtx, mV3MPlusResultListener);
	}

	public void checkV3MPatchVersion(int timeout) {
		PatchManager pm = new PatchManager();

		// The timeout is given in seconds. For example, 5 becomes 5000 ms, 30 becomes 30000 and is
		// clamped to 20000, and 1 becomes 1000 and is raised to 3000.
		int localTimeout = timeout * 1000;
		if (localTimeout > PATCH_TIMEOUT_MAX) {
			localTimeout = PATCH_TIMEOUT_MAX;
		} else if (localTimeout < PATCH_TIMEOUT_MIN) {
			localTimeout = PATCH_TIMEOUT_MIN;
		}

		pm.setTimeout(localTimeout);
		pm.checkPatch(mCtx, mV3MPlusResultListener);
		// Arms an alarm that calls stopPatch after the same clamped timeout.
		setAlarmTime(pm, localTimeout);
	}

	/**
	 * LG U+ 마켓을 통해서 V3Mobile을 설치하는 함수
	 */
	synchronized public int installLGUPlus() {
		// The install receiver is registered once, so OnInstallCompleted reaches the listeners
		// when the package is added. If the installer throws, -1 is returned.
		if (mInstallAppReceiver == null) {
			setInstallAppIntentFilter();
		}
		int result = ERR_FAILURE;
		try {
			result = ProductInstaller.installLGUPlus(mCtx);
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Olleh 마켓을 통해서 V3Mobile을 설치하는 함수
	 */
	synchronized public int installOlleh() {
		if (mInstallAppReceiver == null) {
			setInstallAppIntentFilter();
		}
		int result = ERR_FAILURE;
		try {
			result = ProductInstaller.installOllehMarket(mCtx);
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * T Store 마켓을 통해서 V3Mobile을 설치하는 함수
	 */
	synchronized public int installTStore() {
		if (mInstallAppReceiver == null) {
			setInstallAppIntentFilter();
		}
		int result = ERR_FAILURE;
		try {
			result = ProductInstaller.installTStore(mCtx);
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * V3Mobile의 로컬 설치 파일을 설치하는 함수
	 */
	synchronized public int startLocalProductInstaller(String path) {
		// A null path returns -1 before any receiver is registered.
		if (path == null) {
			return ERR_FAILURE;
		}

		if (mInstallAppReceiver == null) {
			setInstallAppIntentFilter();
		}
		return ProductInstaller.startLocalAPKInstaller(mCtx, path);
	}

	/**
	 * V3Mobile이 설치되어있는지 확인하는 함수
	 */
	synchronized public boolean isV3MobileInstalled() {
		return ProductInstaller.isInstallationProduct(mCtx, V3MOBILEPLUS_PACKAGENAME);
	}

	/**
	 * V3Mobile이 실행되고 있는지 확인하는 함수
	 */
	synchronized public boolean isV3MobileRunning(String packageName) {

		// The answer comes only from whether the bound proxy's binder is still alive.
		if (mV3Command != null) {
			if (true == mV3Command.asBinder().isBinderAlive()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * V3Mobile의 결과 반환을 받기 위한 Listener 등록
	 */
	synchronized public void registerResultListener(
			V3MobilePlusResultListener listener) {
		// Duplicates are allowed. A listener added twice is notified twice, and each unregister
		// removes one occurrence.
		if (mV3MPlusResultListener != null) {
			mV3MPlusResultListener.add(listener);
		}
	}

	/**
	 * V3Mobile의 결과 반환을 받기 위해 등록한 Listener 해제
	 */
	synchronized public void unRegisterResultListener(
			V3MobilePlusResultListener listener) {
		if (mV3MPlusResultListener != null) {
			if (mV3MPlusResultListener.contains(listener)) {
				mV3MPlusResultListener.remove(listener);
			}
		}
	}

	/**
	 * 외부 특정 MarketURL을 통해서 V3Mobile 설치를 요청
	 */
	synchronized public int startProductInstallURL(String url) {
		// The receiver is registered before the store is opened, so completion of the install
		// reaches the listeners.
		if (mInstallAppReceiver == null) {
			setInstallAppIntentFilter();
		}
		return ProductInstaller.startOpenMarketInstaller(mCtx, url);
	}

	/**
	 * 마켓을 통해서 V3Mobile 설치를 요청
	 */
	synchronized public int startProductMarketInstaller() {
		if (mInstallAppReceiver == null) {
			setInstallAppIntentFilter();
		}
		return ProductInstaller.startOpenMarketInstaller(mCtx,
				GOOGLEPLAY_INSTALL_URL);
	}

	/**
	 * V3MobilePlus 패키지의 서명을 확인하는 함수
	 * */
	synchronized public int requestIntegrityCheck() {
		// Starts at 203. It becomes 201 if the package cannot be read and 202 if no info comes
		// back. It becomes 0 only when there is exactly one signature and its hex characters equal
		// the embedded constant.
		int errCode = ERR_V3M_NOT_SIGNING;
		PackageInfo packageInfo = null;

		try {
			packageInfo = mCtx.getPackageManager().getPackageInfo(
					V3MOBILEPLUS_PACKAGENAME,
					PackageManager.GET_SIGNATURES);
			if (packageInfo == null) {
				errCode = ERR_V3M_NOT_CHECK;
				return errCode;
			}
		} catch (Exception e) {
			errCode = ERR_V3M_NOT_FOUND;
			return errCode;
		}

		if (1 == packageInfo.signatures.length) {
			for (Signature signature : packageInfo.signatures) {
				String appSign = signature.toCharsString();
				String v3mobileSign = "3082019b30820104a00302010202044b84b93a300d06092a864886f70d01010505003011310f300d0603550403130641686e4c61623020170d3130303232343035323933305a180f32303630303231323035323933305a3011310f300d0603550403130641686e4c616230819f300d06092a864886f70d010101050003818d0030818902818100ea026802bd244414697938a78ab685223204cc216bf698619f2428e14e5b3d0de8658d0cd6807480455131a3017718bd0318d59c47edda6b41feaaddb87c8803330640ae87bdf3d521aa3c7c065cdd049d4fa2b76c6047fd3ae7cacebf953bbb1a4e39ab1cace6e5d66d30a49396ca7d3a5e83402054a43b404f7b64060468e70203010001300d06092a864886f70d010105050003818100e0fddd199b6a32462cb12b69c6e10c0fc3fe19629bf6d0d0edc2d25aacc06cd08e1397c241b52be68ba24e02ad2efab799dc919d6dc1c9303d5850dab346a4b254f5692c9a5165c74d599974d895baf88b0de1b9da9309546bf762bc420bca74e8e2dc2087f01a389a03e2916cf2504b3427facf2a1bb4add493324b51dd5192";
				if (appSign.equals(v3mobileSign)) {
					errCode = ERR_SUCCESS;
				}
			}
		}
		return errCode;
	}

	/**
	 * 인트로 변경 적용 아이디
	 * 
	 * @param IntroType
	 *            인트로 타입
	 */
	public void setIntroType(int IntroType) { 
		// The value is only stored here. It reaches the service in onServiceConnected on the next
		// start, not over a binding that is already open.
		mConfiguration.putInt(V3MobilePlusCtl.INTRO_TYPE, IntroType); 
	}
}
