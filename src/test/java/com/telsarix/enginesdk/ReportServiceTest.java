/*
 * Checks that ReportService's binder refuses a caller whose uid belongs to an installed package
 * other than the report app. Both doCommand and getSDKVersion throw SecurityException, and the
 * service stops itself. tearDown resets ShadowBinder's calling uid so it does not carry over into
 * other tests.
 */
package com.telsarix.enginesdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class ReportServiceTest {
	@After
	public void tearDown() {
		ShadowBinder.reset();
	}

	@Test
	public void callerOtherThanTheReportAppIsRefused() throws Exception {
		PackageInfo caller = new PackageInfo();
		caller.packageName = "com.example.caller";
		caller.applicationInfo = new ApplicationInfo();
		caller.applicationInfo.packageName = caller.packageName;
		// This uid ties the installed package to the binder caller set below.
		caller.applicationInfo.uid = 10123;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(caller);

		ReportService service = Robolectric.setupService(ReportService.class);
		IReportServiceInterface remote = IReportServiceInterface.Stub.asInterface(service.onBind(new Intent()));
		ReportData data = new ReportData.Builder().setIssuer(caller.packageName).setIssueID("1")
				.setRecipient("someone@localhost").build();
		// From here on, binder calls into the service see this package's uid as the caller.
		ShadowBinder.setCallingUid(caller.applicationInfo.uid);

		try {
			remote.doCommand(ReportConstants.COMMAND_REPORT, data);
			fail();
		} catch (SecurityException expected) {
		}
		try {
			remote.getSDKVersion(data);
			fail();
		} catch (SecurityException expected) {
		}
		// A refused call also makes the service stop itself.
		assertTrue(shadowOf(service).isStoppedBySelf());

		// Behind the check, the version the service would answer comes from the native side.
		assertFalse(SDKManager.getVersion().isEmpty());
	}
}
