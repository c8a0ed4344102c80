/*
 * Tests V3MobilePlusCtl under Robolectric. Each test gets a fresh singleton with a listener that
 * counts start and install notices and queues patch states. Companion.install registers the
 * companion package and routes bindService to an AppInterfaceService whose doTask refuses every
 * key and sends STOP to each registered callback. start() issues START and idles the main looper
 * so the connection is delivered and config and callback are pushed. Tests then follow STOP,
 * failing remote calls, keepalive alarms and unbinding. The patch test serves build info from a
 * local HttpServer.
 */
package com.telsarix.v3mobileplus.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class V3MobilePlusCtlTest {
	private Application app;
	private V3MobilePlusCtl ctl;
	private final Listener listener = new Listener();

	static class Listener implements V3MobilePlusResultListener {
		int started;
		int installed;
		/**
		 * A blocking queue lets the test wait, with a timeout, for patch states that may arrive on
		 * another thread; add throws once four are unread.
		 */
		final BlockingQueue<Boolean> patch = new ArrayBlockingQueue<>(4);

		public void OnV3MobilePlusStarted() { started++; }
		public void OnInstallCompleted() { installed++; }
		public void OnPatchState(boolean chk) { patch.add(chk); }
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The control is a process-wide singleton; each test starts from a fresh one.
		ReflectionHelpers.setStaticField(V3MobilePlusCtl.class, "instance", null);
		ctl = V3MobilePlusCtl.getInstance(app);
		ctl.registerResultListener(listener);
	}

	private AppInterfaceService start() {
		// versionCode 10 is the number the patch test's served build numbers are compared with.
		AppInterfaceService companion = Companion.install(app, 10);
		ctl.setIntroType(V3MobilePlusCtl.INTRO_TYPE_TOAST);
		// Any non-null key passes the local check; the companion itself refuses it later.
		assertEquals(V3MobilePlusCtl.ERR_SUCCESS, ctl.RmCtlV3MobilePlus(V3MobilePlusCtl.RMCTLV3_CMD_START, "k"));
		// Running the main looper delivers onServiceConnected, which is when config and callback
		// reach the companion.
		shadowOf(Looper.getMainLooper()).idle();
		return companion;
	}

	@Test
	public void startBindsPushesConfigAndCallbackAndNotifiesOnce() {
		// A null key is refused before any package check, because the companion is not installed
		// yet and the result is still ERR_INVALIED_LICENSEKEY, not ERR_NOT_INSTALLED.
		assertEquals(V3MobilePlusCtl.ERR_INVALIED_LICENSEKEY, ctl.RmCtlV3MobilePlus(V3MobilePlusCtl.RMCTLV3_CMD_START, null));
		AppInterfaceService companion = start();

		assertEquals(1, listener.started);
		// The intro type set before START arrives in the companion's config Bundle under
		// INTRO_TYPE.
		assertEquals(V3MobilePlusCtl.INTRO_TYPE_TOAST, companion.mConfig.getInt("INTRO_TYPE"));
		assertEquals(1, companion.mCallbacks.size());
		// The companion refuses the key and calls back STOP, which START ignores.
		assertTrue(ctl.isV3MobileRunning(Companion.PACKAGE));
	}

	@Test
	public void notInstalledGives101AndMarketInstallEndsInOnInstallCompleted() {
		assertEquals(V3MobilePlusCtl.ERR_NOT_INSTALLED, ctl.RmCtlV3MobilePlus(V3MobilePlusCtl.RMCTLV3_CMD_START, "k"));
		assertFalse(ctl.isV3MobileInstalled());

		assertEquals(V3MobilePlusCtl.ERR_SUCCESS, ctl.startProductMarketInstaller());
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.telsarix.v3mobileplus", market.getDataString());

		// Only the companion's own package counts: the broadcast for other.app leaves installed at
		// 0, and the second one raises it to 1.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:other.app")));
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + Companion.PACKAGE)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, listener.installed);
	}

	@Test
	public void stopSendsStopAndUnbinds() {
		AppInterfaceService companion = start();

		// The stand-in answers "-1|104": the second field is the result.
		assertEquals(V3MobilePlusCtl.ERR_INVALIED_LICENSEKEY, ctl.RmCtlV3MobilePlus(V3MobilePlusCtl.RMCTLV3_CMD_STOP, "k"));
		// STOP unregisters the control's callback, leaving mCallbacks empty, and unbinds exactly
		// one connection.
		assertFalse(ctl.isV3MobileRunning(Companion.PACKAGE));
		assertEquals(0, companion.mCallbacks.size());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void stopWhoseRemoteCallThrowsIsNotSuccess() {
		AppInterfaceService companion = start();
		// The companion's doTask calls its callbacks, so one that throws makes the remote call throw.
		companion.mCallbacks.add(0, new IV3MobileRemoteCallBack.Stub() {
			@Override
			public void remoteCallbackCommand(int actionCode) throws RemoteException {
				throw new RemoteException();
			}
		});

		assertEquals(V3MobilePlusCtl.ERR_NOT_CONNECTABLE, ctl.RmCtlV3MobilePlus(V3MobilePlusCtl.RMCTLV3_CMD_STOP, "k"));
	}

	@Test
	public void keepaliveAlarmSendsKeepaliveAndRefusalUnbindsThroughRemoteCallback() {
		start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		// Firing the scheduled alarm sends KEEPALIVE, and the companion's STOP callback makes the
		// control unbind; a later KEEPALIVE then finds no binding and returns ERR_NOT_CONNECTABLE.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(ctl.isV3MobileRunning(Companion.PACKAGE));
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals(V3MobilePlusCtl.ERR_NOT_CONNECTABLE, ctl.RmCtlV3MobilePlus(V3MobilePlusCtl.RMCTLV3_CMD_KEEPALIVE, "k"));
	}

	@Test
	public void keepaliveTickLeavesOneReceiverWhileBound() {
		AppInterfaceService companion = start();
		// Without the STOP callback the refusal keeps the binding, so the alarm goes on ticking.
		companion.mCallbacks.clear();
		// A count taken before the tick; an equal count after it shows the tick does not leave an
		// extra receiver registered.
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(ctl.isV3MobileRunning(Companion.PACKAGE));
		assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
	}

	@Test
	public void patchStateComparesServedBuildNumberWithCompanionVersion() throws Exception {
		Companion.install(app, 10);
		// A one-element array lets the server lambda read the build number that the test changes
		// between checks.
		final String[] build = new String[1];
		// jdk.net.hosts.file (src/test/resources/hosts) maps the build-info host to loopback.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/v3mobileplus/BldInfo.ini", exchange -> {
			byte[] body = ("[Build]\nBuildNumber=" + build[0] + "\n").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			build[0] = "2.0.0.11";
			ctl.checkV3MPatchVersion();
			assertEquals(Boolean.TRUE, listener.patch.poll(10, TimeUnit.SECONDS));
			build[0] = "2.0.0.9";
			ctl.checkV3MPatchVersion();
			assertEquals(Boolean.FALSE, listener.patch.poll(10, TimeUnit.SECONDS));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void installUrlAndLocalInstaller() {
		// A null URL fails, while a given URL is opened as an activity whose data is that exact
		// string.
		assertEquals(V3MobilePlusCtl.ERR_FAILURE, ctl.startProductInstallURL(null));
		assertEquals(V3MobilePlusCtl.ERR_SUCCESS, ctl.startProductInstallURL("https://store.example/v3"));
		assertEquals("https://store.example/v3", shadowOf(app).getNextStartedActivity().getDataString());

		assertEquals(V3MobilePlusCtl.ERR_FAILURE, ctl.startLocalProductInstaller(null));
		// A file name that does not exist fails just like null.
		assertEquals(V3MobilePlusCtl.ERR_FAILURE, ctl.startLocalProductInstaller("missing.apk"));
	}

	@Test
	public void ollehInstallStartsTheInstalledStore() {
		PackageInfo store = new PackageInfo();
		// A bare package with the istore name is enough for installOlleh to start a service in
		// that package.
		store.packageName = "com.kt.olleh.istore";
		shadowOf(app.getPackageManager()).installPackage(store);

		assertEquals(V3MobilePlusCtl.ERR_SUCCESS, ctl.installOlleh());
		assertEquals("com.kt.olleh.istore", shadowOf(app).getNextStartedService().getPackage());
	}

	@Test
	public void installedAndIntegrityCheck() {
		assertEquals(V3MobilePlusCtl.ERR_V3M_NOT_FOUND, ctl.requestIntegrityCheck());
		Companion.install(app, 10);
		assertTrue(ctl.isV3MobileInstalled());
		// Installed but not running, since no START has been issued.
		assertFalse(ctl.isV3MobileRunning(Companion.PACKAGE));
		// The stand-in is not signed with the maker's certificate.
		assertEquals(V3MobilePlusCtl.ERR_V3M_NOT_SIGNING, ctl.requestIntegrityCheck());
	}
}
