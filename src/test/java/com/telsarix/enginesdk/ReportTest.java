/*
 * Drives the report flow end to end. prepareReport zips the engine logs into an attachment, and
 * report mails it to a GreenMail SMTP server on the test port. Both calls return 1 when they have
 * started asynchronous work and later hand a result code to a TaskObserver. The await helpers poll
 * for that code while idling the main looper, so callbacks posted there can run. Each test opens
 * the logger on the normal log directory's all.log and releases it afterwards.
 */
package com.telsarix.enginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.SpannableString;


import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	private Context context;
	private String engineDir;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		engineDir = SDKContext.getWorkingDirectory(context);
		// This normal log is what the archive later holds as log/normal/all.log.
		SDKLogger.initialize(SDKContext.getNormalLogDirectory(context) + "all.log");
	}

	@After
	public void tearDown() {
		SDKLogger.release();
	}

	@Test
	public void prepareThenReportMailsTheEngineLogs() throws Exception {
		SDKLogger.instantLog(SDKContext.getLogDirectory(context) + "appInfo.log", "T", "app info", false);
		// Debug mode goes on before the log line below so a debug log exists to be packed; once
		// prepareReport has run, hasDebugLog reports false.
		assertEquals(0, SDKManager.setDebugMode(context));
		SDKLogger.normalLog("T", "before report");
		// A file under caches that the archive must leave out.
		write(engineDir + "caches/excluded.dat");
		// The suarez log lives outside the working folder and is packed under its absolute path,
		// as asserted below.
		String suarezLog = Updater.getSuarezLogPathInSdcard(context) + "suarez.log";
		write(suarezLog);

		assertEquals(0, await(SDKManager::prepareReport));
		assertFalse(SDKManager.hasDebugLog(context));

		GreenMail mail = new GreenMail(ServerSetupTest.SMTP);
		mail.start();
		try {
			// Mode 0 is used here with no network type set; mode 1 in
			// reportOnWifiOnlyGivesMinus21OffWifi refuses a mobile network.
			assertEquals(0, await((ctx, observer) -> SDKManager.report(ctx, "someone@localhost", 0, observer)));
			assertTrue(mail.waitForIncomingEmail(5000, 1));
			MimeMessage[] messages = mail.getReceivedMessages();
			assertEquals(1, messages.length);
			assertEquals("someone@localhost", messages[0].getAllRecipients()[0].toString());
			assertTrue(messages[0].getSubject().contains("catcrush"));

			HashSet<String> names = new HashSet<>();
			MimeMultipart parts = (MimeMultipart) messages[0].getContent();
			for (int i = 0; i < parts.getCount(); i++) {
				BodyPart part = parts.getBodyPart(i);
				// Only the attachment named attach.zip is unpacked and its entry names gathered.
				if (!"attach.zip".equals(part.getFileName()))
					continue;
				try (ZipInputStream zip = new ZipInputStream(part.getInputStream())) {
					for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
						names.add(entry.getName());
				}
			}
			assertTrue(names.toString(), names.contains("log/normal/all.log"));
			assertTrue(names.contains("log/appInfo.log"));
			assertTrue(names.contains("log/debug/all.log"));
			assertTrue(names.contains("log/information.log"));
			assertTrue(names.contains(new File(suarezLog).getAbsolutePath()));
			assertFalse(names.contains("caches/excluded.dat"));
		} finally {
			mail.stop();
		}
		// Every send takes a new attachment.
		assertFalse(new File(engineDir + "attach.zip").exists());
	}

	@Test
	public void sendingAttachmentLeftByAKilledSendIsNotZippedAgain() throws Exception {
		// An attach.zip left in the working folder; prepareReport writes attach_.zip and must not
		// pack the leftover into it.
		write(engineDir + "attach.zip");

		assertEquals(0, await(SDKManager::prepareReport));
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(engineDir + "attach_.zip"))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
				assertFalse(entry.getName(), entry.getName().endsWith("attach.zip"));
		}
	}

	@Test(expected = IllegalStateException.class)
	public void reportWithoutPreparedAttachmentThrows() {
		// Calling report before any prepareReport throws IllegalStateException.
		SDKManager.report(context, "someone@localhost", 0, null);
	}

	@Test
	public void reportOnWifiOnlyGivesMinus21OffWifi() throws Exception {
		assertEquals(0, await(SDKManager::prepareReport));
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		// A label with styled text comes back as a Spanned, not a String.
		context.getApplicationInfo().nonLocalizedLabel = new SpannableString("catcrush");

		// The refusal arrives through the observer, while report itself still returns 1 inside
		// await.
		assertEquals(SDKResultCode.RET_NETWORK_NOT_SUPPORTED_TYPE,
				await((ctx, observer) -> SDKManager.report(ctx, "someone@localhost", 1, observer)));
	}

	@Test
	public void networkChangeCancelsTheSend() throws Exception {
		assertEquals(0, await(SDKManager::prepareReport));
		setNetwork(ConnectivityManager.TYPE_WIFI);

		// A mail server that takes the connection and never answers.
		try (ServerSocket server = new ServerSocket(ServerSetupTest.SMTP.getPort())) {
			// accept waits at most 10 s for the send to connect.
			server.setSoTimeout(10000);
			AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
			// The sentinel Integer.MIN_VALUE stays in place until the observer sets a result.
			assertEquals(1, SDKManager.report(context, "someone@localhost", 1, result::set));

			try (Socket ignored = server.accept()) {
				// The network becomes mobile, and CONNECTIVITY_ACTION is delivered straight to the
				// receiver, which cancels the send still waiting on this socket.
				setNetwork(ConnectivityManager.TYPE_MOBILE);
				new ConnectivityChangeReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
				assertEquals(SDKResultCode.RET_INTERNAL_ERROR, await(result));
			}
		}
	}

	private interface Job {
		int start(Context context, TaskObserver observer);
	}

	private int await(Job job) throws InterruptedException {
		// Integer.MIN_VALUE marks the result as not yet delivered.
		AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
		// A job that starts must return 1; the code it reports arrives later through result::set.
		assertEquals(1, job.start(context, result::set));
		return await(result);
	}

	private static int await(AtomicInteger result) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about 10 s; if the observer never runs, Integer.MIN_VALUE
		// is returned and the caller's assertion fails.
		for (int i = 0; i < 1000 && result.get() == Integer.MIN_VALUE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result.get();
	}

	private void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks the active network as connected with the given type, which the send checks in mode
		// 1.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static void write(String path) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) {
			// The file holds its own path, so it is never empty.
			writer.write(path);
		}
	}
}
