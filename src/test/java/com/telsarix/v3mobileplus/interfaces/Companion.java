package com.telsarix.v3mobileplus.interfaces;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;

import org.robolectric.Robolectric;

/**
 * Installs the companion app (package com.telsarix.v3mobileplus) in the Robolectric host and makes
 * bindService reach its stand-in service, the way V3MobilePlusCtl binds it.
 *
 * API:
 *   AppInterfaceService Companion.install(Application app, int versionCode)
 *     - adds the package com.telsarix.v3mobileplus (that versionCode, one stand-in signing
 *       certificate, the service com.telsarix.v3mobileplus.interfaces.AppInterfaceService) to the
 *       package manager;
 *     - creates the stand-in service and registers its binder for the bind intent that
 *       V3MobilePlusCtl uses (explicit component), so onServiceConnected receives it when the main
 *       looper runs (as on a device, the connection is delivered after bindService returns);
 *     - returns the service, whose mConfig / mCallbacks show what the app pushed to it.
 *   Call it before RmCtlV3MobilePlus / before the activity's onCreate. Robolectric undoes it
 *   after each test.
 */
public class Companion {
	public static final String PACKAGE = "com.telsarix.v3mobileplus";
	public static final String SERVICE = "com.telsarix.v3mobileplus.interfaces.AppInterfaceService";

	public static AppInterfaceService install(Application app, int versionCode) {
		ComponentName component = new ComponentName(PACKAGE, SERVICE);
		ServiceInfo serviceInfo = new ServiceInfo();
		serviceInfo.packageName = PACKAGE;
		serviceInfo.name = SERVICE;
		serviceInfo.exported = true;
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = PACKAGE;
		packageInfo.versionCode = versionCode;
		packageInfo.applicationInfo = new ApplicationInfo();
		packageInfo.applicationInfo.packageName = PACKAGE;
		serviceInfo.applicationInfo = packageInfo.applicationInfo;
		packageInfo.services = new ServiceInfo[] { serviceInfo };
		// A certificate of the stand-in's own, not the maker's.
		packageInfo.signatures = new Signature[] { new Signature("30820100a003020102") };
		shadowOf(app.getPackageManager()).installPackage(packageInfo);

		AppInterfaceService service = Robolectric.setupService(AppInterfaceService.class);
		Intent bindIntent = new Intent().setComponent(component);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, component,
				service.onBind(bindIntent));
		return service;
	}
}
