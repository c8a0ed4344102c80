/*
 * Tests RootChecker's check runs and its lifecycle. behindChecks builds an instance past
 * setContext's file-signature check by reflection, keeps it in ROOTCHECKER_CONTEXT and loads it;
 * InitializeTest reuses it. Tests start checks with a Result callback that records each call, and
 * await polls it while advancing the main looper's clock, so delayed callbacks run. addRule
 * appends lines to the extracted rule file so a check finds a path the test created. tearDown
 * clears the hooking callback and unloads any instance still kept.
 */
package com.telsarix.enginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.telsarix.enginesdk.rc.EngineManagerWrapper;
import com.telsarix.enginesdk.rc.HookingCheckCallback;
import com.telsarix.enginesdk.rc.RootCheckCallback;
import com.telsarix.enginesdk.rc.RootCheckElement;
import com.telsarix.enginesdk.rc.RootCheckInfo;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RootCheckerTest {
	private Application app;
	private RootChecker rc;

	/**
	 * RootChecker.setContext's steps after its file-signature check (whose stand-in refuses):
	 * the instance it builds, kept, then loaded.
	 */
	static RootChecker behindChecks(Context context) throws Exception {
		Constructor<RootChecker> constructor = RootChecker.class.getDeclaredConstructor(Context.class);
		constructor.setAccessible(true);
		RootChecker rootChecker = constructor.newInstance(context);
		Field instance = RootChecker.class.getDeclaredField("ROOTCHECKER_CONTEXT");
		instance.setAccessible(true);
		instance.set(null, rootChecker);
		// load must return 0; only then can tests start checks.
		assertEquals(0, rootChecker.load());
		return rootChecker;
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds, each advancing the looper by one second and sleeping 10 ms; the final
		// assertion fails if done never holds.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); ++i) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static class Result implements RootCheckCallback {
		/**
		 * Counts onCheck calls, so tests can wait for one check or for repeats.
		 */
		int checks;
		/**
		 * -1 until the first onCheck arrives.
		 */
		int code = -1;
		RootCheckInfo info;
		boolean stopped;
		/**
		 * Stays true only while every onCheck has run on the main looper.
		 */
		boolean onMain = true;

		@Override
		public void onCheck(int resultCode, RootCheckElement resultElement, RootCheckInfo resultRootCheckInfo) {
			// With &=, one call off the main looper keeps this false for good.
			onMain &= Looper.myLooper() == Looper.getMainLooper();
			code = resultCode;
			info = resultRootCheckInfo;
			checks++;
		}

		@Override
		public void onStop() {
			stopped = true;
		}
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// SDKManager's class init loads libEngineManager and builds the native symbol table.
		SDKManager.getCrashedEngineInfo();
		rc = behindChecks(app);
	}

	@After
	public void tearDown() {
		// The hooking callback is static, so it is cleared so that it cannot carry into the next
		// test.
		RootChecker.setHookingCheckCallback(null);
		// A test that already unloaded can leave no instance kept, so unload runs only on one that
		// is still there.
		if (RootChecker.getInstance() != null) {
			assertEquals(0, RootChecker.getInstance().unload());
		}
	}

	/** Adds a rule to the extracted rule file, for a path this host can create. */
	private File addRule(int id, int type, String description) throws Exception {
		File path = new File(app.getFilesDir(), "rule" + id);
		// Append mode keeps the extracted rules. Each line is id,type,path,description, for
		// example 9001, the rooting type, the path of files/rule9001 and "test su".
		try (FileWriter writer = new FileWriter(new File(rc.LOCAL_WORKING_DIR, RootChecker.RULE_FILE_NAME), true)) {
			writer.write(id + "," + type + "," + path.getAbsolutePath() + "," + description + "\n");
		}
		return path;
	}

	@Test
	public void setContextStopsAtTheFileSignatures() throws Exception {
		// Unloading and deleting the working folder makes setContext extract its files again,
		// which the checks at the end confirm.
		rc.unload();
		SDKUtils.delete(new File(rc.LOCAL_WORKING_DIR));
		// As SDKManager's constructor does before it sets the engines up.
		SDKVerify.initialize(app, EngineManagerWrapper.getCurrentABI());
		try {
			RootChecker.setContext(app);
			fail();
		} catch (SDKVerify.IntegrityException e) {
			// A failed setContext keeps no instance.
			assertNull(RootChecker.getInstance());
		}
		assertTrue(new File(app.getFilesDir(), "telsarix/engine/librcengine.so").isFile());
		assertTrue(new File(app.getFilesDir(), "telsarix/engine/rootchecker.rcd").isFile());
	}

	@Test
	public void oneShotCheckOnACleanHostReportsZero() throws Exception {
		Result result = new Result();
		// A default element has no interval set, so a single check runs.
		assertEquals(0, rc.startCheck(new RootCheckElement.Builder(app).build(), result));
		await(() -> result.checks == 1);
		assertEquals(0, result.code);
		// With no rule matched, rule id 0 comes back along with code 0.
		assertEquals(0, result.info.getRuleID());
		assertTrue(result.onMain);
	}

	@Test
	public void oneShotCheckReportsTheRuleWhosePathExists() throws Exception {
		// createNewFile makes the rule's path exist, so the check matches rule 9001.
		addRule(9001, RootChecker.DETECTED_TYPE.DETECTED_ROOTING, "test su").createNewFile();
		Result result = new Result();
		assertEquals(0, rc.startCheck(new RootCheckElement.Builder(app).build(), result));
		await(() -> result.checks == 1);
		assertEquals(RootChecker.DETECTED_TYPE.DETECTED_ROOTING, result.code);
		assertEquals(9001, result.info.getRuleID());
		assertEquals(RootChecker.DETECTED_TYPE.DETECTED_ROOTING, result.info.getDetectedType());
		assertEquals("test su", result.info.getDescription());
	}

	@Test
	public void oneShotCheckOfAnEngineUnloadedBeforeItRunsReportsTheFailure() throws Exception {
		Result result = new Result();
		// The check's thread logs first, so holding the log keeps it waiting until the unload.
		synchronized (SDKLogger.class) {
			assertEquals(0, rc.startCheck(new RootCheckElement.Builder(app).build(), result));
			// The unload happens while the check's thread waits on the log, so the check runs
			// against an unloaded engine and reports -1 with no info.
			assertEquals(0, rc.unload());
		}
		await(() -> result.checks == 1);
		assertEquals(-1, result.code);
		assertNull(result.info);
	}

	@Test
	public void repeatingCheckRunsUntilStopCheck() throws Exception {
		Result result = new Result();
		// INTERVAL_MIN makes the check repeat; waiting for two calls proves it does.
		assertEquals(0, rc.startCheck(new RootCheckElement.Builder(app).setInterval(RootChecker.INTERVAL_MIN).build(), result));
		await(() -> result.checks >= 2);
		rc.stopCheck();
		await(() -> result.stopped);
		// After stopCheck, three intervals of looper time plus a flush must add no further calls.
		int checks = result.checks;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(RootChecker.INTERVAL_MIN * 3));
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(checks, result.checks);
	}

	@Test
	public void hookingDetectionCallsTheHookingCallback() throws Exception {
		final int[] code = {0};
		RootChecker.setHookingCheckCallback(new HookingCheckCallback() {
			@Override
			public void resultCallback(int resultCode) {
				code[0] = resultCode;
			}
		});
		addRule(9003, RootChecker.DETECTED_TYPE.DETECTED_HOOKING, "test hook").createNewFile();
		Result result = new Result();
		rc.startCheck(new RootCheckElement.Builder(app).build(), result);
		await(() -> result.checks == 1);
		assertEquals(RootChecker.DETECTED_TYPE.DETECTED_HOOKING, result.code);
		// The hooking callback receives the matched rule's id as its result code.
		assertEquals(9003, code[0]);
	}

	@Test
	public void versionsAndApiLevels() {
		assertEquals("1.0.0.0", rc.getEngineVersion());
		assertEquals("2024.06.01", rc.getSignatureVersion());
		Map<String, String> versions = rc.getVersionAll();
		assertEquals("1.0.0.0", versions.get("librcengine.so"));
		assertEquals("2024.06.01", versions.get("rootchecker.rcd"));
		assertEquals(14, rc.getMinSupportedAPILevel());
		assertEquals(35, rc.getMaxSupportedAPILevel());
	}

	@Test
	public void unloadedRootCheckerRefusesWork() {
		assertEquals(0, rc.unload());
		// An unloaded checker refuses startCheck with -1, and getEngineVersion throws
		// IllegalStateException.
		assertEquals(-1, rc.startCheck(new RootCheckElement.Builder(app).build(), new Result()));
		try {
			rc.getEngineVersion();
			fail();
		} catch (IllegalStateException e) {
			// RootChecker was not initialized.
		}
	}
}
