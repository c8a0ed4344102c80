/*
 * Tests the AntiVirus engine under Robolectric. The cases cover single-file scans with and without
 * the PUA scope, and list scans of a folder, a folder tree and the installed applications. They
 * also cover cancel, the file sending queue, version queries, and unload followed by load. setUp
 * loads the instance and grants folder and recursive scans through the SDKOperationManager flags.
 * tearDown clears the flags and unloads, so every test starts from a freshly loaded instance.
 * Scans report asynchronously: callbacks set a done field, and await polls it while idling the
 * main looper.
 */
package com.telsarix.enginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.telsarix.enginesdk.av.ListScanCallback;
import com.telsarix.enginesdk.av.ListScanElement;
import com.telsarix.enginesdk.av.ListScanResult;
import com.telsarix.enginesdk.av.MalwareInfo;
import com.telsarix.enginesdk.av.ScanResultLogger;
import com.telsarix.enginesdk.av.SendingFileProperties;
import com.telsarix.enginesdk.av.SingleScanCallback;
import com.telsarix.enginesdk.av.SingleScanElement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AntiVirusTest {
	/**
	 * The standard antivirus test string; the Java escape \\ stands for one backslash. The engine
	 * names it EICAR-Test-File even when other text surrounds it.
	 */
	private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

	private Application app;
	private AntiVirus av;
	private File folder;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// SDKManager's class init loads libEngineManager and builds the native symbol table.
		SDKManager.getCrashedEngineInfo();
		// SDKManager.getEngine's steps after its file-signature check (whose stand-in refuses).
		AntiVirus.setContext(app);
		av = AntiVirus.getInstance();
		// load returns 0 on success; scans and version queries need a loaded instance.
		assertEquals(0, av.load());
		// Folder and recursive scans, which the (always refused) licence would allow.
		SDKOperationManager.getInstance().setOperationFlag(SDKOperationManager.OPERATION_FLAG.SPECIFIED_PATH_SCAN
				| SDKOperationManager.OPERATION_FLAG.R_SCAN);
		folder = new File(app.getFilesDir(), "target");
		folder.mkdirs();
	}

	@After
	public void tearDown() {
		// The operation manager is a singleton that outlives the test, so its flags are reset
		// here.
		SDKOperationManager.getInstance().setOperationFlag(0);
		assertEquals(0, AntiVirus.getInstance().unload());
	}

	/**
	 * Creates the folder if needed and writes the text as UTF-8.
	 */
	private static File write(File dir, String name, String text) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/**
	 * Polls up to 2000 times with 10 ms sleeps, idling the main looper each time so posted
	 * callbacks run. A scan that never ends fails the final assert.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 2000 && !done.getAsBoolean(); ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Either end sets done; when a clean file completes, error stays 0 and info stays null.
	 */
	private static class SingleResult implements SingleScanCallback {
		boolean done;
		int error;
		MalwareInfo info;

		@Override
		public void onComplete(int resultCode, SingleScanElement element, MalwareInfo malwareInfo) {
			info = malwareInfo;
			done = true;
		}

		@Override
		public void onScanError(int resultCode, SingleScanElement element) {
			error = resultCode;
			done = true;
		}
	}

	/**
	 * progress starts at -1 so a missing update can be told apart from 0. Cancel and error both go
	 * through onComplete, so done is set on every end, with result null after an error.
	 */
	private static class ListResult implements ListScanCallback {
		boolean done;
		int code;
		int progress = -1;
		int total;
		ListScanResult result;

		@Override
		public void onUpdateProgress(int progress, int completedCount, int totalCount) {
			this.progress = progress;
			this.total = totalCount;
		}

		@Override
		public void onComplete(int resultCode, ListScanElement element, ListScanResult scanResult) {
			code = resultCode;
			result = scanResult;
			done = true;
		}

		@Override
		public void onCancel(int resultCode, ListScanElement element, ListScanResult scanResult) {
			onComplete(resultCode, element, scanResult);
		}

		@Override
		public void onScanError(int resultCode, ListScanElement element) {
			onComplete(resultCode, element, null);
		}
	}

	private SingleResult scan(File file) throws Exception {
		SingleResult callback = new SingleResult();
		// 0 means the scan was accepted; its result comes through the callback.
		assertEquals(0, av.scan(new SingleScanElement.Builder(file.getPath()).build(), callback));
		await(() -> callback.done);
		return callback;
	}

	private ListResult scan(ListScanElement element) throws Exception {
		ListResult callback = new ListResult();
		assertEquals(0, av.scan(element, callback));
		await(() -> callback.done);
		return callback;
	}

	@Test
	public void singleScanNamesTheSignatureOrReportsClean() throws Exception {
		assertEquals("EICAR-Test-File", scan(write(folder, "bad.txt", "head " + EICAR + " tail")).info.getSignatureName());
		SingleResult clean = scan(write(folder, "clean.txt", "hello"));
		assertEquals(0, clean.error);
		assertNull(clean.info);
	}

	@Test
	public void singleScanErrors() throws Exception {
		try {
			// scan refuses a missing file at once with FileNotFoundException, not through the
			// callback.
			av.scan(new SingleScanElement.Builder(new File(folder, "missing").getPath()).build(), new SingleResult());
			fail();
		} catch (FileNotFoundException expected) {
		}
		// A folder exists but is no file the engine can scan.
		assertEquals(-4, scan(folder).error);
	}

	@Test
	public void aContextNotLoadedYetRefusesToScan() throws Exception {
		// After unload, setContext and getInstance give an instance that is not loaded, so scan
		// throws. The load at the end leaves a loaded instance for tearDown to unload.
		assertEquals(0, av.unload());
		AntiVirus.setContext(app);
		av = AntiVirus.getInstance();
		try {
			av.scan(new SingleScanElement.Builder(write(folder, "clean.txt", "hello").getPath()).build(), new SingleResult());
			fail();
		} catch (IllegalStateException expected) {
		}
		assertEquals(0, av.load());
	}

	@Test
	public void puaScanNeedsItsOperationFlag() throws Exception {
		File file = write(folder, "ad.txt", "AD-SAMPLE-PUSH-SDK-INIT");
		SingleScanElement element = new SingleScanElement.Builder(file.getPath()).setScanScope(AntiVirus.SCAN_SCOPE.PUA).build();
		// Without the PUA_SCAN flag, a PUA-scope scan is refused with
		// UnsupportedOperationException.
		try {
			av.scan(element, new SingleResult());
			fail();
		} catch (UnsupportedOperationException expected) {
		}
		// The default scope finds nothing in the same file.
		assertNull(scan(file).info);
		// Replaces the flags: R_SCAN is dropped, and PUA_SCAN and folder scans are granted.
		SDKOperationManager.getInstance().setOperationFlag(SDKOperationManager.OPERATION_FLAG.PUA_SCAN
				| SDKOperationManager.OPERATION_FLAG.SPECIFIED_PATH_SCAN);
		SingleResult pua = new SingleResult();
		assertEquals(0, av.scan(element, pua));
		await(() -> pua.done);
		assertEquals("Android-PUP/AdSample", pua.info.getSignatureName());
	}

	@Test
	public void listScanCountsDetectsAndLogs() throws Exception {
		// Three files at the top level and one in a subfolder.
		write(folder, "a.txt", "clean a");
		write(folder, "b.txt", EICAR);
		write(folder, "c.txt", "clean c");
		write(new File(folder, "sub"), "d.txt", EICAR);

		// Without recursion the subfolder is skipped: 3 files complete, b.txt is detected, and
		// progress ends at 100.
		ListResult flat = scan(new ListScanElement.Builder().setTargetDirectory(folder.getPath()).build());
		assertEquals(0, flat.code);
		assertEquals(100, flat.progress);
		assertEquals(3, flat.result.getCompletedCount());
		assertEquals(1, flat.result.getDetectedCount());
		assertEquals("EICAR-Test-File", flat.result.getDetectedList().get(0).getSignatureName());
		assertTrue(flat.result.getDetectedList().get(0).toString().contains("b.txt"));

		// logPath is private, so it is read by reflection to find the log file.
		Field logPath = ScanResultLogger.class.getDeclaredField("logPath");
		logPath.setAccessible(true);
		String log = new String(Files.readAllBytes(new File((String) logPath.get(ScanResultLogger.getInstance())).toPath()), "UTF-8");
		assertTrue(log.contains("detected count: 1"));

		// Recursion adds sub/d.txt, for 4 files in total and 2 detected.
		ListResult deep = scan(new ListScanElement.Builder().setTargetDirectory(folder.getPath()).setRecursiveScan(true).build());
		assertEquals(4, deep.result.getTotalCount());
		assertEquals(2, deep.result.getDetectedCount());
	}

	@Test
	public void listScanWithoutFolderScansTheInstalledApplications() throws Exception {
		// With no flags and no target folder, the list scan covers the installed applications.
		SDKOperationManager.getInstance().setOperationFlag(0);
		// The host's own app may have an APK on disk too.
		long others = app.getPackageManager().getInstalledApplications(0).stream()
				.filter(info -> info.sourceDir != null && new File(info.sourceDir).isFile()).count();
		// "PK\3\4" uses octal escapes for bytes 3 and 4 after PK, the start of a zip header,
		// followed by the test string.
		File bad = write(folder, "bad.apk", "PK\3\4" + EICAR);
		install("com.example.bad", bad);
		install("com.example.clean", write(folder, "clean.apk", "PK\3\4 clean"));
		// gone.apk is never written and is left out, so total and completed are others + 2.
		install("com.example.gone", new File(folder, "gone.apk"));

		ListResult apps = scan(new ListScanElement.Builder().build());
		assertEquals(0, apps.code);
		assertEquals(others + 2, apps.result.getTotalCount());
		assertEquals(others + 2, apps.result.getCompletedCount());
		assertEquals(1, apps.result.getDetectedCount());
		assertTrue(apps.result.getDetectedList().get(0).toString().startsWith("file path: " + bad.getPath() + ","));
	}

	/**
	 * Registers a package whose sourceDir points at the given file, which the installed-app scan
	 * reads.
	 */
	private void install(String packageName, File apk) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.sourceDir = apk.getPath();
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void cancelEndsARunningListScan() throws Exception {
		// Large sparse files keep the engine reading long enough to be cancelled.
		for (int i = 0; i < 16; ++i) {
			// Each of the 16 files is set to 1L << 30 = 1,073,741,824 bytes by length alone.
			try (RandomAccessFile file = new RandomAccessFile(new File(folder, "big" + i), "rw")) {
				file.setLength(1L << 30);
			}
		}
		// Starts at 1 so the arrival of the cancel callback's result can be seen.
		int[] cancelResult = {1};
		ListResult callback = new ListResult() {
			@Override
			public void onUpdateProgress(int progress, int completedCount, int totalCount) {
				// Cancels once, on the first update that carries a total, because this.total stays
				// 0 until super records it. The test expects cancel to return 1.
				if (totalCount > 0 && this.total == 0)
					assertEquals(1, av.cancel(result -> cancelResult[0] = result));
				super.onUpdateProgress(progress, completedCount, totalCount);
			}
		};
		assertEquals(0, av.scan(new ListScanElement.Builder().setTargetDirectory(folder.getPath()).build(), callback));
		// Waits for both the end of the scan and the cancel result.
		await(() -> callback.done && cancelResult[0] != 1);
		assertEquals(SDKResultCode.RET_CANCEL, callback.code);
		assertEquals(0, cancelResult[0]);
		// Fewer than 16 files completed, so the scan ended before reading them all.
		assertTrue(callback.result.getCompletedCount() < 16);
	}

	@Test
	public void sendingQueueDeliversTheFiles() throws Exception {
		File file = write(folder, "app.apk", "apk body");
		// Queuing one file returns 1, and the ready count becomes 1.
		assertEquals(1, av.setAllowFileSending(new SendingFileProperties.Builder().setPath(file.getPath())
				.setFileType(AntiVirus.FILE_UPLOAD_FILE_TYPE.TYPE_APK).build()));
		assertEquals(1, av.getReadyFileCountToSend());

		// Integer.MIN_VALUE marks that no result has arrived yet.
		int[] sent = {Integer.MIN_VALUE};
		// The file is copied to av_upload under the files folder, the queue empties, and the
		// result is 1.
		assertEquals(1, av.startSendingFiles(null, result -> sent[0] = result));
		await(() -> sent[0] != Integer.MIN_VALUE);
		assertEquals(1, sent[0]);
		assertEquals(0, av.getReadyFileCountToSend());
		assertEquals("apk body", new String(Files.readAllBytes(new File(app.getFilesDir(), "av_upload/app.apk").toPath()), "UTF-8"));

		// Nothing is being sent any more.
		int[] stopped = {Integer.MIN_VALUE};
		// The stop request itself returns 1, but its callback gets -1 since nothing is being sent.
		assertEquals(1, av.stopSendingFiles(result -> stopped[0] = result));
		await(() -> stopped[0] != Integer.MIN_VALUE);
		assertEquals(-1, stopped[0]);
	}

	@Test
	public void versionsAndApiLevels() {
		assertEquals("1.0.0.0", av.getEngineVersion());
		assertEquals("2024.06.01.00", av.getSignatureVersion());
		assertEquals(14, av.getMinSupportedAPILevel());
		assertEquals(35, av.getMaxSupportedAPILevel());
		// The map's av_engine and av_signature entries hold the same strings as the two getters.
		Map<String, String> versions = av.getVersionAll();
		assertEquals("1.0.0.0", versions.get("av_engine"));
		assertEquals("2024.06.01.00", versions.get("av_signature"));
	}

	@Test
	public void unloadEndsTheInstanceAndLoadStartsAnew() throws Exception {
		// unload also clears the static instance, so getInstance returns null and the old
		// reference throws on use. After setContext, getInstance gives an instance that load
		// brings back into use.
		assertEquals(0, av.unload());
		assertNull(AntiVirus.getInstance());
		try {
			av.getEngineVersion();
			fail();
		} catch (IllegalStateException expected) {
		}
		AntiVirus.setContext(app);
		assertEquals(0, AntiVirus.getInstance().load());
		assertEquals("1.0.0.0", AntiVirus.getInstance().getEngineVersion());
	}
}
