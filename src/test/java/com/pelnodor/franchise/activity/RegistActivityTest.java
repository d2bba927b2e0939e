/*
 * Registers a new mobile through RegistActivity. askCode fills in the number, requests an SMS code
 * and waits for the sent toast. Tests then type the code the server recorded via server.smsCode, a
 * password, tick the agreement and submit. The first test proves the account exists by logging in
 * on the server with the MD5 of the password; the second checks the order of the screen's checks
 * and a wrong code; the third shows a registered mobile gets no code. shown keeps the screen open
 * so that closeScreen can close its window after each test.
 */
package com.pelnodor.franchise.activity;

import static com.pelnodor.franchise.ViewTaps.closeWindow;
import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.toast;
import static com.pelnodor.franchise.ViewTaps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.pelnodor.franchise.utils.EncryptUtil;

import org.junit.After;
import org.junit.Test;

/** Register with the SMS code the server sent; the new account logs in. */
public class RegistActivityTest extends ShopScreenBase {
    /**
     * Must be a number with no account, unlike MOBILE from the base, which the last test uses as
     * the registered one.
     */
    private static final String NEW_MOBILE = "13900001111";
    private android.app.Activity shown;

    /** The SMS code's countdown thread outlives the test: the screen's window goes with it. */
    @After
    public void closeScreen() {
        closeWindow(shown);
    }

    private RegistActivity askCode() throws Exception {
        RegistActivity a = start(RegistActivity.class);
        shown = a;
        type(a, R.id.mMobileEtv, NEW_MOBILE);
        tap(a, R.id.mGetMaskTv);
        until(() -> "验证码已发送".equals(toast()));
        return a;
    }

    @Test
    public void registersWithTheSmsCodeAndTheNewAccountLogsIn() throws Exception {
        RegistActivity a = askCode();
        type(a, R.id.mMaskEtv, server.smsCode(NEW_MOBILE));
        type(a, R.id.mPasswordEtv, "abc123");
        tap(a, R.id.mSelectView);
        tap(a, R.id.mRegistTv);
        until(() -> "恭喜你，注册成功".equals(toast()));
        // The finish is asserted only after 2100 ms pass following the success toast.
        idle(2100);
        assertTrue(a.isFinishing());
        // Logs in the way the app does, sending the MD5 of the password, and expects error_code 0.
        assertTrue(post("/index.php/Api/FranchiseUser/login",
                "mobile=" + NEW_MOBILE + "&password=" + EncryptUtil.md5("abc123")).contains("\"error_code\":0"));
    }

    @Test
    public void needsTheAgreementAndTheRightCode() throws Exception {
        RegistActivity a = askCode();
        type(a, R.id.mPasswordEtv, "abc123");
        tap(a, R.id.mRegistTv);
        assertEquals("请输入验证码", toast());
        // Picks a code sure to differ from the sent one: "000000", or "111111" if the server
        // happened to send "000000".
        type(a, R.id.mMaskEtv, "000000".equals(server.smsCode(NEW_MOBILE)) ? "111111" : "000000");
        tap(a, R.id.mRegistTv);
        // The missing code is reported before the unticked agreement, and the agreement before a
        // wrong code, as the toasts show in turn.
        assertEquals("请先同意用户许可协议", toast());
        tap(a, R.id.mSelectView);
        tap(a, R.id.mRegistTv);
        until(() -> "验证码错误".equals(toast()));
        assertTrue(post("/index.php/Api/FranchiseUser/login", "mobile=" + NEW_MOBILE + "&password=x").contains("未注册"));
    }

    @Test
    public void aRegisteredMobileGetsNoCode() throws Exception {
        RegistActivity a = start(RegistActivity.class);
        shown = a;
        type(a, R.id.mMobileEtv, MOBILE);
        tap(a, R.id.mGetMaskTv);
        until(() -> "该手机号已注册".equals(toast()));
        // The server recorded no code for MOBILE, so it refused before sending.
        assertNull(server.smsCode(MOBILE));
    }
}
