/*
 * Exercises SDKManager's lifecycle under Robolectric. The first test drives initialize until it
 * throws at the file-signature check. The other tests get a manager past those checks from
 * behindChecks, then query versions, debug mode, restore and unload. behindChecks sets up
 * RootChecker and Updater before the private constructor and then writes the manager into the
 * static SDK_MANAGER_CONTEXT field, so getInstance and the static methods see it. tearDown unloads
 * whatever manager is still kept; when none is, getInstance throws IllegalStateException and the
 * test ignores it.
 */
package com.telsarix.enginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {
	private Application app;
	/**
	 * The engine working folder under the app's files dir; the tests look in it for extracted and
	 * deleted engine files.
	 */
	private File engineDir;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		engineDir = new File(app.getFilesDir(), "telsarix/engine");
	}

	@After
	public void tearDown() {
		try {
			// A kept manager must unload with result 0; a test that already unloaded leaves none,
			// so getInstance throws instead.
			assertEquals(0, SDKManager.getInstance().unload());
		} catch (IllegalStateException e) {
			// not initialized, or unloaded by the test
		}
	}

	/**
	 * SDKManager.initialize's steps with its engines set up behind their checks: the constructor
	 * then finds both engines in place, and the manager is kept and the OS read as initialize does.
	 */
	private SDKManager behindChecks() throws Exception {
		// SDKManager's class init loads libEngineManager and builds the native symbol table.
		SDKManager.getCrashedEngineInfo();
		// Both engine helpers run before the constructor, because the assertions below expect the
		// constructor to pick up these same instances rather than build new ones.
		RootChecker rootChecker = RootCheckerTest.behindChecks(app);
		Updater updater = UpdaterTest.behindChecks(app);
		Constructor<SDKManager> constructor = SDKManager.class.getDeclaredConstructor(Context.class, String.class);
		constructor.setAccessible(true);
		SDKManager manager = constructor.newInstance(app, "licence");
		// Only after this static field is set does SDKManager.getInstance return the manager;
		// until then it throws IllegalStateException, as the first test shows.
		Field field = SDKManager.class.getDeclaredField("SDK_MANAGER_CONTEXT");
		field.setAccessible(true);
		field.set(null, manager);
		// The device's first ABI is passed here, and versionsAndApiLevelsOfTheLoadedEngines
		// expects it back as OSInformation.ARCHITECTURE.
		OSInformation.setInformation(app, Build.SUPPORTED_ABIS[0]);
		assertSame(rootChecker, manager.getEngine(SDKManager.ENGINE_ID.ROOT_CHECKER));
		assertSame(updater, manager.getEngine(SDKManager.ENGINE_ID.UPDATER));
		return manager;
	}

	@Test
	public void initializeExtractsTheAssetsThenStopsAtTheFileSignatures() throws Exception {
		// Two rounds show that a failed initialize keeps no manager and that a second call
		// extracts again and fails at the same step.
		for (int i = 0; i < 2; ++i) {
			try {
				SDKManager.initialize(app, "licence");
				fail();
			} catch (SDKVerify.IntegrityException e) {
				// The failure names updater/run_pie, so it comes after the assets are extracted,
				// as the file checks below confirm.
				assertEquals("updater/run_pie integrity check has failed.", e.getMessage());
			}
			assertTrue(new File(engineDir, "libupdater.so").isFile());
			assertTrue(new File(engineDir, "run_pie").isFile());
			assertTrue(new File(engineDir, "code.prod").isFile());
			assertTrue(new File(engineDir, "SUarez/version").isFile());
			assertTrue(new File(engineDir, "log/appInfo.log").isFile());
			try {
				SDKManager.getInstance();
				fail();
			} catch (IllegalStateException e) {
				// a second call starts over
			}
		}
	}

	@Test
	public void getEngineKeepsTheAntiVirusSignatureCheck() throws Exception {
		SDKManager manager = behindChecks();
		// behindChecks sets up no anti-virus engine, so its id gives null, while id 0 is not a
		// valid engine id and throws.
		assertNull(manager.getEngine(SDKManager.ENGINE_ID.ANTI_VIRUS));
		try {
			manager.getEngine(0);
			fail();
		} catch (IllegalArgumentException e) {
			// Invalid Engine ID is requested.
		}
	}

	@Test
	public void versionsAndApiLevelsOfTheLoadedEngines() throws Exception {
		SDKManager manager = behindChecks();
		Map<String, String> versions = manager.getVersionAll();
		assertEquals("1.0.0.0", versions.get("librcengine.so"));
		assertEquals("2024.06.01", versions.get("rootchecker.rcd"));
		assertEquals("1.0.0.0", versions.get("libupdater.so"));
		assertEquals("1.0.0.0", versions.get("SUarez"));
		// These are the same API levels that RootCheckerTest reads from the root checker alone.
		assertEquals(14, manager.getMinSupportedAPILevel());
		assertEquals(35, manager.getMaxSupportedAPILevel());
		// This host's release, "15", is a bare major number.
		assertEquals(Integer.parseInt(Build.VERSION.RELEASE), OSInformation.MAJOR_VERSION);
		assertEquals(Build.SUPPORTED_ABIS[0], OSInformation.ARCHITECTURE);
	}

	@Test
	public void setDebugModeWritesThePriorityAndTheDebugLog() throws Exception {
		SDKManager manager = behindChecks();
		// mgrcfg gets one line per engine passed, so debug for the root checker alone writes a
		// single line, against three when SDKManagerStaticTest turns on every engine.
		assertEquals(0, SDKManager.setDebugMode(app, new int[] {SDKManager.ENGINE_ID.ROOT_CHECKER}));
		assertEquals("1 3\n", new String(Files.readAllBytes(new File(engineDir, "mgrcfg").toPath()), "UTF-8"));
		// hasDebugLog is asserted only after this getEngine call, so the debug log is expected to
		// exist by then.
		manager.getEngine(SDKManager.ENGINE_ID.ROOT_CHECKER);
		assertTrue(SDKManager.hasDebugLog(app));
		try {
			// 9 is not an accepted debug engine id.
			SDKManager.setDebugMode(app, new int[] {9});
			fail();
		} catch (IllegalArgumentException e) {
			// Invalid Debug Engine ID
		}
	}

	@Test
	public void restoreAllUnloadsAndDeletesTheEngineFiles() throws Exception {
		SDKManager manager = behindChecks();
		// The instance restoreAll also unloads: the engine libraries are removed and RootChecker
		// keeps no instance.
		assertEquals(0, manager.restoreAll());
		assertFalse(new File(engineDir, "librcengine.so").exists());
		assertFalse(new File(engineDir, "libupdater.so").exists());
		assertNull(RootChecker.getInstance());
	}

	@Test
	public void unloadThatFailsPartWayKeepsTheManagerUsable() throws Exception {
		SDKManager manager = behindChecks();
		Updater updater = (Updater) manager.getEngine(SDKManager.ENGINE_ID.UPDATER);
		// A locked state makes the updater's unload fail.
		updater.setStateLock(true);
		// RootChecker unloads, then the locked Updater fails.
		assertEquals(SDKResultCode.RET_UNLOAD_FAILED, manager.unload());
		// Unlocking leaves the manager kept, so getVersionAll still answers: the root checker's
		// entries are gone while the updater's remain.
		updater.setStateLock(false);
		Map<String, String> versions = manager.getVersionAll();
		assertNull(versions.get("librcengine.so"));
		assertEquals("1.0.0.0", versions.get("libupdater.so"));
	}

	@Test
	public void unloadAllTellsTheObserver() throws Exception {
		SDKManager manager = behindChecks();
		// -1 marks the observer as not yet called, apart from its result 0.
		final int[] done = {-1};
		// unloadAll returns 1 at once, and the observer receives 0 later, once the unload
		// finishes.
		assertEquals(1, manager.unloadAll(new TaskObserver() {
			@Override
			public void done(int result) {
				done[0] = result;
			}
		}));
		// Polls until the observer has run; after that no manager is kept.
		RootCheckerTest.await(() -> done[0] == 0);
		try {
			SDKManager.getInstance();
			fail();
		} catch (IllegalStateException e) {
			// unloaded
		}
	}
}
