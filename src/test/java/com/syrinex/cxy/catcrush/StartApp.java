package com.syrinex.cxy.catcrush;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;

import com.telsarix.v3mobileplus.interfaces.Companion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric (README: mvn -B test -Dtest=StartApp): installs the companion
 * stand-in in the host, launches UnityPlayerActivity, lets verification end, and prints the
 * activity's log lines and what it shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		Companion.install(app, 1);

		ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		UnityPlayerActivity activity = controller.get();
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null
				&& !(activity.mUnityPlayer != null && activity.mUnityPlayer.getParent() != null); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup content = activity.findViewById(android.R.id.content);
		System.out.println("== content: " + (content.getChildCount() > 0 ? content.getChildAt(0).getClass().getName() : "(empty)"));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("== dialog: " + (dialog == null ? "(none)" : shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()));
		System.out.println("== finished: " + activity.isFinishing());
	}
}
