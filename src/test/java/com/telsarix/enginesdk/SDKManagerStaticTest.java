/*
 * Tests SDKManager's static entry points, which work on the working folder without any manager
 * kept. They cover restoreAll, setDebugMode with hasDebugLog, leftover command history gathered by
 * initialize, setHandler's argument check and SDKUtils.getApplicationABI. touch creates a file and
 * fails the test if it already exists. The logger is released after each test.
 */
package com.telsarix.enginesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SDKManagerStaticTest {
	private Context context;
	private String engineDir;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		engineDir = SDKContext.getWorkingDirectory(context);
	}

	@After
	public void tearDown() {
		SDKLogger.release();
	}

	@Test
	public void restoreAllDeletesTheWorkingFolderButItsLogs() throws Exception {
		touch(engineDir + "SUarez/rule.dat");
		touch(engineDir + "code.prod");
		touch(engineDir + "log/normal/all.log");

		assertEquals(0, SDKManager.restoreAll(context));

		// Only the log folder is left at the top of the working folder.
		assertArrayEquals(new String[]{"log"}, new File(engineDir).list());
		assertTrue(new File(engineDir + "log/normal/all.log").exists());
	}

	@Test
	public void initializeGathersCommandsLeftByAnEarlierRun() throws Exception {
		// A leftover file in the anti-virus command history folder, whose name initialize is
		// expected to read as one record from an earlier run.
		touch(AntiVirus.getCommandHistoryPath(context) + "/2401021230450000009");

		try {
			// initialize must fail at its checks, but it gathers the history before that point.
			SDKManager.initialize(context, "license");
			fail("initialize passed its protection check");
		} catch (SDKVerify.IntegrityException | SDKVerify.InvalidDataException expected) {
		}

		CrashEngineInfo[] infos = SDKManager.getCrashedEngineInfo();
		assertEquals(1, infos.length);
		assertEquals(SDKManager.ENGINE_ID.ANTI_VIRUS, infos[0].engineID);
		// Only one record is gathered, for the anti-virus engine, with command id 9 taken from the
		// leftover.
		assertEquals(9, infos[0].infoList.get(0).commandID);
		// Reported once: the leftovers are gone.
		assertFalse(new File(AntiVirus.getCommandHistoryPath(context)).exists());
	}

	@Test
	public void setDebugModeTurnsOnTheDebugLogOfEveryEngine() throws Exception {
		// The working folder that an earlier run of the SDK leaves.
		assertTrue(new File(engineDir).mkdirs());
		assertFalse(SDKManager.hasDebugLog(context));

		// With no engine list, every engine gets a line: engine ids 0, 1 and 2, each with 3.
		assertEquals(0, SDKManager.setDebugMode(context));
		// A log line written after setDebugMode; hasDebugLog is then true.
		SDKLogger.normalLog("T", "debug line");

		assertTrue(SDKManager.hasDebugLog(context));
		assertEquals("0 3\n1 3\n2 3\n", new String(Files.readAllBytes(new File(engineDir + "mgrcfg").toPath()),
				StandardCharsets.US_ASCII));
	}

	@Test
	public void setHandlerTakesOnlyAHandler() {
		SDKManager.setHandler(new Handler(Looper.getMainLooper()));
		try {
			SDKManager.setHandler(null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void applicationAbiOfA32BitArmPackageOnAnArmeabiV7aDevice() throws Exception {
		File apk = new File(context.getFilesDir(), "arm.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			// The package has native code only under lib/armeabi.
			zip.putNextEntry(new ZipEntry("lib/armeabi/libgame.so"));
		}
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.arm";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.sourceDir = apk.getPath();
		shadowOf(context.getPackageManager()).installPackage(info);
		// The device supports only armeabi-v7a, yet the expected answer is the package's own
		// armeabi folder.
		ShadowBuild.setSupportedAbis(new String[] {"armeabi-v7a"});

		assertEquals("armeabi", SDKUtils.getApplicationABI(context, "com.example.arm"));
	}

	private static void touch(String path) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		// createNewFile returns false when the file exists, so a leftover file fails the test.
		assertTrue(file.createNewFile());
	}
}
