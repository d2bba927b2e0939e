/*
 * Runs the change-password screen for the logged-in user and checks the outcome through the
 * server's login, which takes the password as an MD5 hash. One helper fills the three fields on a
 * fresh screen and taps confirm.
 */
package com.pelnodor.franchise.activity;

import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.toast;
import static com.pelnodor.franchise.ViewTaps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.pelnodor.franchise.utils.EncryptUtil;

import org.junit.Test;

/** The signed-in user changes the password; the next login takes the new one. */
public class ModifyPwdActivityTest extends ShopScreenBase {

    private ModifyPwdActivity fill(String old, String neu, String confirm) {
        ModifyPwdActivity a = start(ModifyPwdActivity.class);
        type(a, R.id.mOriginPasswordEtv, old);
        type(a, R.id.mNewPasswordEtv, neu);
        type(a, R.id.mConfirmPasswordEtv, confirm);
        tap(a, R.id.mConfirmTv);
        return a;
    }

    @Test
    public void changesThePassword() throws Exception {
        logIn();
        ModifyPwdActivity a = fill(PASSWORD, "third77", "third77");
        until(() -> "修改成功".equals(toast()));
        // The screen closes some time after the success toast, so the test idles a little over a
        // second before checking.
        idle(1100);
        assertTrue(a.isFinishing());
        assertTrue(login("third77").contains("\"error_code\":0"));
    }

    @Test
    public void checksTheFieldsAndTheOldPassword() throws Exception {
        logIn();
        // Five characters is below the allowed six to twenty.
        fill(PASSWORD, "12345", "12345");
        assertEquals("密码长度为6到20位", toast());
        fill(PASSWORD, "third77", "third78");
        assertEquals("两次密码不一致", toast());
        fill("wrong1", "third77", "third77");
        until(() -> "原密码错误".equals(toast()));
        // After the wrong old password is refused, the old password must still log in.
        assertTrue(login(PASSWORD).contains("\"error_code\":0"));
    }

    private String login(String password) throws Exception {
        return post("/index.php/Api/FranchiseUser/login", "mobile=" + MOBILE + "&password=" + EncryptUtil.md5(password));
    }
}
