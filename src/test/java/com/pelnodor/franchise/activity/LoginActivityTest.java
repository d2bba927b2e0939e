/*
 * Tests the login screen with the privacy notice already agreed, so each test starts at the form.
 * One helper types the mobile and password and taps login. The tests then check the started
 * activity, the login flag and info on the application object, the saved token, and the toasts for
 * empty, malformed and wrong input.
 */
package com.pelnodor.franchise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import com.pelnodor.franchise.MainActivity;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Log in with phone and password; third-party sign-in can't sign in here. */
public class LoginActivityTest extends ShopScreenBase {
    private LoginActivity login;

    @Before
    public void open() {
        // the privacy notice was agreed to before
        app.getSharedPreferences("user_config", Context.MODE_PRIVATE).edit().putBoolean("sp_show_security", true).apply();
        login = start(LoginActivity.class);
    }

    private void type(String mobile, String password) {
        ((EditText) login.findViewById(R.id.mMobileEtv)).setText(mobile);
        ((EditText) login.findViewById(R.id.mPasswordEtv)).setText(password);
        login.findViewById(R.id.mLoginTv).performClick();
    }

    @Test
    public void rightPasswordOpensMain() throws Exception {
        type(MOBILE, PASSWORD);
        // The main screen is only peeked at until it appears, then taken for the check.
        until(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.mIsLogin);
        assertEquals("1", app.getLoginInfo().id);
        // The saved token must log in again by itself: auto_login answers with error code 0.
        String token = app.getSharedPreferences("user_login", Context.MODE_PRIVATE).getString("login_token", "");
        assertTrue(post("/index.php/Api/FranchiseUser/auto_login", "login_token=" + token).contains("\"error_code\":0"));
    }

    @Test
    public void emptyOrBadFieldsAreRefusedAndAWrongPasswordShowsTheServersMessage() throws Exception {
        type("", PASSWORD);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // Ten digits fail the format check on the screen, so the toast is read without waiting.
        type("1380013800", PASSWORD);
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
        type(MOBILE, "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(MOBILE, "654321");
        // Only the wrong password is refused by the server, so its message is waited for and
        // nothing is started.
        until(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(!app.mIsLogin);
    }

    @Test
    public void weixinAndAlipayCantSignInAndThePasswordStillCan() throws Exception {
        login.findViewById(R.id.mWeixinLogin).performClick();
        // The WeChat attempt ends with the cancel toast, given 100 ms to show.
        idle(100);
        assertEquals("用户取消了操作", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.mAliLogin).performClick();
        until(() -> "授权失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!app.mIsLogin);
        // After both third-party attempts fail, the password form still logs in.
        type(MOBILE, PASSWORD);
        until(() -> app.mIsLogin);
    }
}
