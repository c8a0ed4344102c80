// Stand-in for the companion app's service (package com.telsarix.v3mobileplus): keeps the config and
// callbacks it is given and refuses every licence key, telling the callbacks to stop.
package com.telsarix.v3mobileplus.interfaces;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public class AppInterfaceService extends Service {
	public Bundle mConfig = null;
	public final ArrayList<IV3MobileRemoteCallBack> mCallbacks = new ArrayList<>();

	private final IV3MobilePlusCommand.Stub mBinder = new IV3MobilePlusCommand.Stub() {
		@Override
		public String doTask(String cert, int command, String packageName, String licKey)
				throws RemoteException {
			// No licence key is valid here: answer "failure|invalid licence key" and stop the caller.
			for (IV3MobileRemoteCallBack callback : new ArrayList<>(mCallbacks)) {
				callback.remoteCallbackCommand(V3MobilePlusCtl.RMCTLV3_CMD_STOP);
			}
			return V3MobilePlusCtl.ERR_FAILURE + "|" + V3MobilePlusCtl.ERR_INVALIED_LICENSEKEY;
		}

		@Override
		public void registerCallback(IV3MobileRemoteCallBack callback) {
			if (callback != null && !mCallbacks.contains(callback)) {
				mCallbacks.add(callback);
			}
		}

		@Override
		public void unregisterCallback(IV3MobileRemoteCallBack callback) {
			mCallbacks.remove(callback);
		}

		@Override
		public void setConfig(Bundle bundle) {
			mConfig = bundle;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
