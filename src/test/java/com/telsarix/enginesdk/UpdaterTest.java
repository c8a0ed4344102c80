/*
 * Tests Updater under Robolectric without going through setContext. Each test first forces
 * SDKManager's class initialisation, then builds an Updater through its private constructor,
 * stores it in the static INSTANCE field and loads it. Tests call update and cancel with a
 * callback that records progress and the final cancel or error. They then wait with
 * RootCheckerTest.await until the callback sets its ended flag. tearDown unloads whatever
 * getInstance returns and ignores the IllegalStateException thrown when no instance is left.
 */
package com.telsarix.enginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.telsarix.enginesdk.up.EngineManagerWrapper;
import com.telsarix.enginesdk.up.UpdateCallback;
import com.telsarix.enginesdk.up.UpdateElement;
import com.telsarix.enginesdk.up.UpdateResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
	private Application app;
	private Updater updater;

	/**
	 * Updater.setContext's steps after its file-signature check (whose stand-in refuses): the
	 * instance it builds, kept, then loaded. The licence check that follows always refuses.
	 */
	static Updater behindChecks(Context context) throws Exception {
		// Reflection reaches the private constructor, and writing INSTANCE makes
		// Updater.getInstance, which tearDown uses, return this same object.
		Constructor<Updater> constructor = Updater.class.getDeclaredConstructor(Context.class);
		constructor.setAccessible(true);
		Updater instance = constructor.newInstance(context);
		Field field = Updater.class.getDeclaredField("INSTANCE");
		field.setAccessible(true);
		field.set(null, instance);
		// load must report 0 here, so every test starts from a loaded updater.
		assertEquals(0, instance.load());
		return instance;
	}

	/**
	 * Records every progress report and the single terminal cancel or error; ended is the flag the
	 * await loops poll.
	 */
	private static class Result implements UpdateCallback {
		int progressCalls;
		/**
		 * -1 shows that no progress report has arrived yet.
		 */
		int lastStep = -1;
		int code;
		UpdateResult result;
		boolean ended;

		@Override
		public void onUpdateProgress(int percent, int step, int currentDownCount, int totalDownCount,
				int currentCopyCount, int totalCopyCount) {
			progressCalls++;
			lastStep = step;
		}

		@Override
		public void onComplete(int resultCode, UpdateResult updateResult) {
			fail("completed without an update server");
		}

		@Override
		public void onCancel(int resultCode, UpdateResult updateResult) {
			end(resultCode, updateResult);
		}

		@Override
		public void onError(int resultCode, UpdateResult updateResult) {
			end(resultCode, updateResult);
		}

		private void end(int resultCode, UpdateResult updateResult) {
			code = resultCode;
			result = updateResult;
			ended = true;
		}
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// SDKManager's class init loads libEngineManager and builds the native symbol table.
		SDKManager.getCrashedEngineInfo();
		updater = behindChecks(app);
	}

	@After
	public void tearDown() {
		try {
			assertEquals(0, Updater.getInstance().unload());
		} catch (IllegalStateException e) {
			// unloaded by the test
		}
	}

	private UpdateElement element() {
		// Allows mobile or wifi; an element built with the builder's defaults is refused with
		// RET_UP_FAIL_NETWORK_OPT, as wifiOnlyUpdateIsRefusedOnMobile shows.
		return new UpdateElement.Builder(app).setNetworkOpt(Updater.NETWORK_OPTION.OPT_MOBILE_OR_WIFI).build();
	}

	@Test
	public void updateReportsProgressThenTheRefusedLicence() throws Exception {
		Result result = new Result();
		// update returns 0 at once, and the outcome arrives later on the callback.
		assertEquals(0, updater.update(element(), result));
		RootCheckerTest.await(() -> result.ended);
		// At least two reports are expected, and the last one must be at the AUTHENTICATION step,
		// where the refused licence ends the run.
		assertTrue(result.progressCalls >= 2);
		assertEquals(Updater.UPDATE_STEP.AUTHENTICATION, result.lastStep);
		assertEquals(SDKResultCode.RET_MGR_RESTORE_REQUIRED, result.code);
		assertEquals(Updater.AUTHENTICATION_RESULT.AUTH_FAILED, result.result.getAuthResult());
	}

	@Test
	public void secondUpdateIsBusyAndCancelIsTaken() throws Exception {
		Result result = new Result();
		assertEquals(0, updater.update(element(), result));
		// A second update while the first is still running returns RET_BUSY, and its callback is
		// never checked.
		assertEquals(SDKResultCode.RET_BUSY, updater.update(element(), new Result()));
		// cancel returns 0; the first callback may still end through either onCancel or onError,
		// and both set ended.
		assertEquals(0, updater.cancel());
		RootCheckerTest.await(() -> result.ended);
	}

	@Test
	public void wifiOnlyUpdateIsRefusedOnMobile() {
		assertEquals(SDKResultCode.RET_UP_FAIL_NETWORK_OPT, updater.update(new UpdateElement.Builder(app).build(), new Result()));
	}

	@Test
	public void versionsAndApiLevels() {
		assertEquals("1.0.0.0", updater.getUpdaterVersion());
		assertEquals("1.0.0.0", updater.getSuarezVersion());
		Map<String, String> versions = updater.getVersionAll();
		// getVersionAll is keyed by component name, and each entry matches the single-version
		// getters above.
		assertEquals("1.0.0.0", versions.get("libupdater.so"));
		assertEquals("1.0.0.0", versions.get("SUarez"));
		assertEquals(14, updater.getMinSupportedAPILevel());
		assertEquals(35, updater.getMaxSupportedAPILevel());
	}
}
