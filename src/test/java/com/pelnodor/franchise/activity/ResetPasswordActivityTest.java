/*
 * Resets MOBILE's password with the SMS code the server records, then logs in on the server
 * directly: the new password works and the base PASSWORD is refused. A mobile with no account gets
 * a refusal toast instead of a code. shown holds the screen so that closeScreen can close its
 * window.
 */
package com.pelnodor.franchise.activity;

import static com.pelnodor.franchise.ViewTaps.closeWindow;
import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.toast;
import static com.pelnodor.franchise.ViewTaps.type;
import static org.junit.Assert.assertTrue;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.pelnodor.franchise.utils.EncryptUtil;

import org.junit.After;
import org.junit.Test;

/** A forgotten password is reset with an SMS code; the next login takes the new one. */
public class ResetPasswordActivityTest extends ShopScreenBase {
    private android.app.Activity shown;

    /** The SMS code's countdown thread outlives the test: the screen's window goes with it. */
    @After
    public void closeScreen() {
        closeWindow(shown);
    }

    @Test
    public void resetsWithTheSmsCode() throws Exception {
        ResetPasswordActivity a = start(ResetPasswordActivity.class);
        shown = a;
        type(a, R.id.mMobileEtv, MOBILE);
        tap(a, R.id.mGetMaskTv);
        // Waits on the server's recorded code rather than on a toast, because the code must exist
        // before it is typed on the next line.
        until(() -> server.smsCode(MOBILE) != null);
        type(a, R.id.mMaskEtv, server.smsCode(MOBILE));
        type(a, R.id.mPasswordEtv, "newpw99");
        tap(a, R.id.mConfirmTv);
        until(() -> "设置成功".equals(toast()));
        // The screen finishes only after a pause following the success toast; 1100 ms pass before
        // isFinishing is checked.
        idle(1100);
        assertTrue(a.isFinishing());
        assertTrue(login("newpw99").contains("\"error_code\":0"));
        assertTrue(login(PASSWORD).contains("账号或密码错误"));
    }

    @Test
    public void anUnknownMobileGetsNoCode() throws Exception {
        ResetPasswordActivity a = start(ResetPasswordActivity.class);
        shown = a;
        type(a, R.id.mMobileEtv, "13900009999");
        tap(a, R.id.mGetMaskTv);
        until(() -> "该手机号未注册".equals(toast()));
    }

    /**
     * Sends the MD5 of the password, as the app's own login does, so the raw password text never
     * reaches the server here.
     */
    private String login(String password) throws Exception {
        return post("/index.php/Api/FranchiseUser/login", "mobile=" + MOBILE + "&password=" + EncryptUtil.md5(password));
    }
}
