/*
 * Tests PureAppClient under Robolectric: its verification flow, cancel and close, the signature
 * lookup, the hex helpers and the verifySc and genCc error paths. AsyncTask work runs at once on
 * the calling thread, but each end report reaches the listener only when the main looper idles.
 * The listener appends each report to ends as "errno:token". error_no is a static field, so each
 * assertion on it reads the last value set.
 */
package com.lorsalin.app_shields;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PureAppClientTest {
    /**
     * JUnit creates a new test instance for each test, so the list starts empty every time.
     */
    private final List<String> ends = new ArrayList<>();

    @Before
    public void setUp() {
        // Runs each AsyncTask's background work inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // the app's own form of the client: reports go to an OnEndVerificationListener1
    private PureAppClient newClient() {
        return new PureAppClient(RuntimeEnvironment.getApplication(), "server", true, false, 1000, 1000,
                (errno, token) -> ends.add(errno + ":" + token));
    }

    @Test
    public void verificationEndsWithoutTokenAtTheNetworkErrorPath() {
        PureAppClient client = newClient();
        client.addJsonEntry("k", "v");
        // the signature class is hidden, and the hidden request builder gives no request to send
        client.beginVerification();
        // Delivers the end report that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[5:null]", ends.toString());
        assertEquals(PureAppClient.ERR_NET, PureAppClient.error_no);
        assertNull(client.getVerificationResponseDatas());
        assertNull(client.getVerificationResponseData("k"));
        assertNull(client.getVerificationResponseDataAsJSONObject("k"));

        // The async start ends at the same error and adds a second entry.
        client.beginVerificationAsync();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[5:null, 5:null]", ends.toString());
    }

    @Test
    public void newVerificationCancelsThePendingOneAndCloseShutsTheClient() {
        PureAppClient client = newClient();
        client.beginVerificationAsync();
        // the first task has not ended yet: the second begin cancels it and reports ERR_CANCEL
        client.beginVerificationAsync();
        // The expected list holds only one cancel report, so this call adds none for the second
        // task, whose work had already run.
        client.cancelVerification();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[100:null, 5:null]", ends.toString());

        // The first close returns true and a second one returns false.
        assertTrue(client.closeConnection());
        assertFalse(client.closeConnection());
    }

    @Test
    public void continuousValidationKeepsTheAppSignature() {
        PureAppClient client = new PureAppClient(RuntimeEnvironment.getApplication(), "server", false, true, 1000, 1000,
                (errno, token) -> ends.add(errno + ":" + token));
        // not the fixed debug signature: the app's own, whose class is hidden here
        assertNull(client.getAppSignature(RuntimeEnvironment.getApplication()));
        assertEquals(PureAppClient.ERR_NO_OBFS, PureAppClient.error_no);
    }

    @Test
    public void hexConversion() {
        // 0xff is -1 as a Java byte, so the expected "ff" checks that sign bits do not leak into
        // the output.
        byte[] bytes = {0x00, 0x0a, (byte) 0xff, 0x7f};
        assertEquals("000aff7f", PureAppClient.bytesToHex(bytes));
        // Offset 1 with length 2 picks 0x0a and 0xff, giving "0aff".
        assertEquals("0aff", PureAppClient.bytesToHex(bytes, 1, 2));
        // Spaces, tabs and newlines are skipped and upper-case digits are accepted, giving back
        // the same four bytes.
        assertArrayEquals(bytes, PureAppClient.hexToBytes("00 0A\tff\n7f"));
        assertThrows(RuntimeException.class, () -> PureAppClient.hexToBytes("0g"));
    }

    @Test
    public void scAndCcErrorPaths() {
        // Built only so that a listener exists to receive verifySc's error report.
        newClient();
        assertNull(PureAppClient.verifySc(null, "00"));
        // Neither this call nor the null case reaches the listener: ends holds only the entry from
        // the next call.
        assertNull(PureAppClient.verifySc("sig", "0011"));
        // the HMAC algorithm name is hidden: the HMAC fails and reports ERR_AUTH to the app
        assertNull(PureAppClient.verifySc("sig", PureAppClient.bytesToHex(new byte[48])));
        assertEquals("[2:null]", ends.toString());
        assertThrows(NullPointerException.class, () -> PureAppClient.genCc("sig", new byte[16], new byte[16]));
    }
}
