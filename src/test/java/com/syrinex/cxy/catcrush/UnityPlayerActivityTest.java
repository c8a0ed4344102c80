/*
 * Tests UnityPlayerActivity under Robolectric. The cases cover the start through the companion and
 * verification to its error dialog, and the exit dialog after a failed local shield check. They
 * also cover deep-link parsing, launching other apps, the intents behind the game-facing calls,
 * and forwarding of input and lifecycle calls. setUp sends logs to standard output, runs AsyncTask
 * work inline and clears the V3MobilePlusCtl singleton, so one test's control state does not reach
 * the next. Expected log tags, messages and tokens are compared as opaque strings.
 */
package com.syrinex.cxy.catcrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lorsalin.app_shields.LocalShield;
import com.telsarix.v3mobileplus.interfaces.Companion;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusCtl;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    // the deep-link parts as the code compares and splits them (its hidden strings stay tokens)
    private static final String HEAD = "0000190e1c50b0e801052f25685977731ce116605afe102607f06d1dc78c84937899e0de";
    private static final String SEP = "00001923e8640dac5b12e321c81a091b8b483f11";
    private static final String ITEM = "0000190f1277635b46ec888029b83e37b3c31b67";
    private static final String KV = "0000191042fec79b1b2da44038eff53bdfae734d";
    /**
     * Tag under which the activity logs a link it cannot split; the tests check only that a line
     * exists under it.
     */
    private static final String LINK_ERROR_TAG = "0000192481cf89374371be26ea681d6ad245e3fa8fb37de0fd72c8d7e98171dfa3bebe63";

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        // verification's AsyncTask runs on the calling thread; its end still comes through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // each test is a fresh app process: the companion control singleton starts anew
        ReflectionHelpers.setStaticField(V3MobilePlusCtl.class, "instance", null);
    }

    /**
     * True once any line has been logged under the tag during this test.
     */
    private static boolean logged(String tag) {
        return ShadowLog.getLogsForTag(tag).size() > 0;
    }

    private static String gameLink(String autoRun, String mode) {
        // For example, gameLink("1", "2") joins an "a" pair with value 1 and an "m" pair with
        // value 2 behind the head and separator. GetAutoRun and GetGameMode then return "1" and
        // "2".
        return HEAD + SEP + "a" + KV + autoRun + ITEM + "m" + KV + mode;
    }

    @Test
    public void startRunsThroughVerificationToItsNetworkErrorDialog() {
        // With the companion installed, the start takes the verification path rather than opening
        // the market installer seen in gameCallsStartTheirIntents.
        Companion.install(RuntimeEnvironment.getApplication(), 1);
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Runs the verification end that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // the SDK root check ended at its protection check and was logged
        assertTrue(logged("00001904176e1eebf673eda5ba1bd5f5b1b9a875"));
        // the companion started PureApp verification, which ended in a network error: no request is built
        assertTrue(logged("0000103a383d155effba9a38c7c41cd57764c336"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("0000103d552d857230591d4e29c24509289f13b6c73c91828da2da3814ffbf96212eecc567aad75c3e7a0aa5bbafe58655f2a198d787de4440dff40fa5a0eb219f0ffc62",
                shadowOf(dialog).getMessage().toString());
        // The token the activity keeps is compared as an opaque value.
        assertEquals("0000003034910df18ba53268af853478c967a1b1", activity.GetpToken());
        // After the failed verification the content view is not the player, and the activity stays
        // open behind the dialog.
        assertFalse(shadowOf(activity).getContentView() instanceof UnityPlayer);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedLocalShieldCheckShowsExitDialogThatFinishes() {
        // No companion is installed here; the shield results are fed in directly.
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // A success result shows no dialog, even across a pause and resume.
        LocalShield.callOnEndVerification(LocalShield.SUCCESS);
        controller.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A rooted-device result sets the static finish flag; the test then pauses the activity
        // before expecting the dialog.
        LocalShield.callOnEndVerification(LocalShield.DETECTED_ROOTED_DEVICE);
        assertTrue(LocalShieldListener.appFinishFlag);
        controller.pause();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Clicking the positive button and idling the looper runs its handler, which finishes the
        // activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void deepLinksAreParsedAtStartAndOnNewIntent() {
        Intent start = new Intent(Intent.ACTION_VIEW, Uri.parse(gameLink("1", "2")));
        // The start intent's link is parsed during setup, before any newIntent.
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class, start).setup();
        UnityPlayerActivity activity = controller.get();
        assertEquals("1", activity.GetAutoRun());
        assertEquals("2", activity.GetGameMode());

        // A later link overwrites both values.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(gameLink("0", "5"))));
        assertEquals("0", activity.GetAutoRun());
        assertEquals("5", activity.GetGameMode());
        // Neither well-formed link logged anything under the error tag.
        assertFalse(logged(LINK_ERROR_TAG));

        // without the separator the link is logged, not a crash
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game")));
        assertTrue(logged(LINK_ERROR_TAG));
        // A link that cannot be split leaves the values from the previous link in place.
        assertEquals("0", activity.GetAutoRun());
    }

    @Test
    public void checkAppAndRunAppFollowTheLaunchIntent() {
        String pkg = "com.example.other";
        // Registers a package with a main launcher activity, so the package manager can resolve a
        // launch intent for it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Drops the activities started during setup, so the next started activity is the one
        // RunApp starts.
        shadowOf(activity).clearNextStartedActivities();

        assertTrue(activity.CheckApp(pkg));
        assertFalse(activity.CheckApp("com.example.missing"));

        activity.RunApp(pkg);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        // RunApp adds FLAG_ACTIVITY_CLEAR_TASK to the launch intent.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // the code has no check for a missing package: its null launch intent throws
        assertThrows(NullPointerException.class, () -> activity.RunApp("com.example.missing"));
    }

    @Test
    public void gameCallsStartTheirIntents() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // without the companion the start opened its market installer
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market:"));

        // The permission check returns false in this environment.
        assertFalse(activity.CheckPermission());
        // the root check ended at the SDK's protection check: its result keeps the failed-check token
        assertEquals("00001902c7af919ea11bd09119e7080db1bcca4d", activity.GetRootCheckerResult());

        // The started intent's data ends with the token passed in.
        activity.AccessTokenLiivMate("tok123");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("tok123"));

        // the hidden Firebase and Kakao calls resolve nothing
        assertNull(activity.GetToken());
        activity.KakaoSend();
        // The send call started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Starts an intent whose data ends with this app's package name, then finishes the
        // activity.
        activity.OpenUserPermission();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith(activity.getPackageName()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleAndInputGoToTheUnityPlayer() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();

        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        // the forwarded calls are hidden and resolve nothing, so no event is taken
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, down));
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_A, down));
        assertFalse(activity.onTouchEvent(touch));
        assertFalse(activity.onGenericMotionEvent(touch));
        // This constructor builds an ACTION_MULTIPLE event that carries characters; like the
        // key-down event, it is not taken.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(0, "x", 0, 0)));
        assertFalse(activity.dispatchKeyEvent(down));
        // These calls only have to return without throwing.
        activity.onWindowFocusChanged(true);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onLowMemory();
        activity.onConfigurationChanged(new Configuration());
        activity.OnInstallCompleted();
        // Runs the rest of the lifecycle, after which the activity reports itself destroyed.
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }
}
