/*
 * Receives the result of a LocalShield verification and, for any result other than SUCCESS,
 * records the failure in process-wide static fields that any code can read later.
 */
package com.syrinex.cxy.catcrush;

import android.app.Activity;

import com.lorsalin.app_shields.LocalShield;

public class LocalShieldListener implements LocalShield.OnEndVerificationListener {
    public static boolean appFinishFlag = false;
    public static String appFinishMessage = null;

    private Activity mActivity = null;

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onEndVerification(int result) {
        // a failed check is shown by the activity's next checkLocalShield
        if (result != LocalShield.SUCCESS) {
            // The flag only ever goes to true here, so a later successful result does not clear an
            // earlier failure.
            appFinishFlag = true;
            appFinishMessage = "local shield check failed: " + result;
        }
    }
}
