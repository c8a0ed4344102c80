/*
 * Tests the failure paths of the a3030 root check under Robolectric. A missing or altered native
 * library fails the integrity check, bad parameters are refused, and the native call fails while
 * nothing is loaded. A stopCheck called from inside a timer run stops the timer. The callback
 * appends each result it receives to results.
 */
package com.telsarix.a3030;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class A3030Test {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<Integer> results = new ArrayList<>();
	private final RootCheckCallback callback = ret -> results.add(ret);
	private File libDir;

	@Before
	public void setUp() {
		// the host's app gets the native library folder a device gives it; liba3030 is not in it
		libDir = new File(ctx.getApplicationInfo().dataDir, "lib");
		// Points the native library folder at a path under the app's data folder, which the second
		// test can write into.
		ctx.getApplicationInfo().nativeLibraryDir = libDir.getPath();
	}

	@Test
	public void missingLibraryFailsTheIntegrityCheck() {
		assertEquals(a3030.ERR_INTEGRITY, a3030.check(ctx, "key"));
		assertEquals(a3030.ERR_INTEGRITY, a3030.startCheck(ctx, "key", callback));
		// Nothing reached the callback, since startCheck failed before scheduling anything.
		assertNull(a3030.getVersion(ctx, "key"));
		assertTrue(results.isEmpty());
		assertTrue(ShadowLog.getLogsForTag("a3030").stream()
				.anyMatch(l -> l.msg.equals("cannot find root checker library.")));
	}

	@Test
	public void libraryWithAnotherHashFailsTheIntegrityCheck() throws Exception {
		libDir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(libDir, "liba3030.so"))) {
			// A file holding only the ELF magic bytes exists, but its content does not give the
			// expected hash.
			out.write(new byte[] {0x7f, 'E', 'L', 'F'});
		}
		assertEquals(a3030.ERR_INTEGRITY, a3030.check(ctx, "key"));
	}

	@Test
	public void stopCheckDuringATimerRunEndsTheChecks() throws Exception {
		// starts behind startCheck's integrity check, which no library here passes
		CountDownLatch ran = new CountDownLatch(1);
		Thread[] timerThread = new Thread[1];
		// Set directly because startCheck cannot get past the integrity check. The callback stops
		// the check from the timer thread during its own run.
		ReflectionHelpers.setStaticField(a3030.class, "sCallback", (RootCheckCallback) ret -> {
			results.add(ret);
			timerThread[0] = Thread.currentThread();
			a3030.stopCheck();
			ran.countDown();
		});
		assertEquals(a3030.SUCCESS, (int) ReflectionHelpers.callStaticMethod(a3030.class, "setDelayTimer",
				from(Context.class, ctx), from(int.class, a3030.INTERVAL_MIN), from(String.class, "key"), from(int.class, 0)));
		// Waits for the first run, then joins the timer thread so that its work after stopCheck is
		// finished before sTimer is read.
		assertTrue(ran.await(10, TimeUnit.SECONDS));
		timerThread[0].join(10000);
		assertEquals("[" + a3030.ERR_INTEGRITY + "]", results.toString());
		// the run that was going on when the check stopped schedules no next one
		assertNull(ReflectionHelpers.getStaticField(a3030.class, "sTimer"));
	}

	@Test
	public void badParametersAndTheUnloadedNativeCall() {
		assertEquals(a3030.ERR_PARAM, a3030.check(ctx, null));
		assertEquals(a3030.ERR_PARAM, a3030.startCheck(ctx, "key", null));
		// The one-argument check calls into the native library, which is not loaded here.
		assertEquals(a3030.ERROR, a3030.check("key"));
	}
}
