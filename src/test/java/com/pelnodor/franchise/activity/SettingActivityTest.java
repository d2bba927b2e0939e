/*
 * Logs out and deletes the account from SettingActivity. hasToken reads the "user_login"
 * preferences; opensLogin checks that the next intent targets LoginActivity with
 * FLAG_ACTIVITY_CLEAR_TASK set. Deleting is accepted with the support AlertDialog's positive
 * button, and after that a server login for MOBILE answers that the number is not registered.
 */
package com.pelnodor.franchise.activity;

import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.pelnodor.franchise.utils.EncryptUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Settings log out (the stored login goes) and delete the account on the server. */
public class SettingActivityTest extends ShopScreenBase {

    private boolean hasToken() {
        // Tests whether the key is present, not its value, so the stored token must be removed for
        // this to turn false.
        return app.getSharedPreferences("user_login", Context.MODE_PRIVATE).contains("login_token");
    }

    private void opensLogin(SettingActivity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Masks the flags, so other flags set on the intent don't matter.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void logsOut() throws Exception {
        logIn();
        SettingActivity a = start(SettingActivity.class);
        assertTrue(hasToken());
        tap(a, R.id.mLoginoutTv);
        assertFalse(hasToken());
        opensLogin(a);
    }

    @Test
    public void deletesTheAccount() throws Exception {
        logIn();
        SettingActivity a = start(SettingActivity.class);
        // Opens a confirm dialog; unlike the order screen's, it is the support library
        // AlertDialog, which the next cast needs.
        tap(a, R.id.tv_log_off);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> "账户已注销".equals(toast()));
        assertFalse(hasToken());
        opensLogin(a);
        // Uses the same MD5 login the app sends; the reply says the number is not registered, so
        // the account is gone on the server.
        assertTrue(post("/index.php/Api/FranchiseUser/login", "mobile=" + MOBILE + "&password=" + EncryptUtil.md5(PASSWORD))
                .contains("未注册"));
    }
}
