/*
 * Tests the code screen that completes a third-party sign-in. open() first has the test server
 * issue an SMS code for a fixed new number, then starts the screen with the extras the phone
 * screen would pass on. The right code, read back from the server, logs in and opens the main
 * screen. A five-digit code sends nothing, and a wrong six-digit code shows the server's own
 * message and starts no screen.
 */
package com.pelnodor.franchise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.pelnodor.franchise.MainActivity;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** After a WeChat sign-in, the phone is bound with its SMS code, which logs in. */
public class BindCodeActivityTest extends ShopScreenBase {
    /**
     * The number both tests bind; server.smsCode looks the issued code up by it.
     */
    private static final String NEW_MOBILE = "13900139000";

    /** BindPhoneActivity asks for the code, then opens this screen with its extras. */
    private BindCodeActivity open() throws Exception {
        // The code must exist at the server before the screen submits one, so it is requested here
        // first.
        post("/index.php/Api/User/send_sms_code", "mobile=" + NEW_MOBILE + "&type=4");
        Intent intent = new Intent(app, BindCodeActivity.class);
        intent.putExtra("phone", NEW_MOBILE);
        intent.putExtra("pwd", "abc123");
        intent.putExtra("nickname", "微信用户");
        intent.putExtra("icon", "");
        intent.putExtra("unionid", "wx-union-1");
        // The cast picks the String overload of putExtra; a bare null would be ambiguous between
        // overloads and would not compile.
        intent.putExtra("alipayid", (String) null);
        intent.putExtra("mode", 0);
        return start(BindCodeActivity.class, intent);
    }

    @Test
    public void theRightCodeBindsAndLogsIn() throws Exception {
        BindCodeActivity bind = open();
        ((EditText) bind.findViewById(R.id.mEtv)).setText(server.smsCode(NEW_MOBILE));
        bind.findViewById(R.id.mBindTv).performClick();
        until(() -> shadowOf(bind).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.mIsLogin);
        assertEquals(NEW_MOBILE, app.getLoginInfo().username);
        assertEquals("wx-union-1", app.getLoginInfo().unionid);
        // Starting the main screen afterwards checks that it comes up with the new login in place.
        start(MainActivity.class);
    }

    @Test
    public void aWrongCodeShowsTheServersMessageAndAShortOneIsNotSent() throws Exception {
        BindCodeActivity bind = open();
        EditText code = bind.findViewById(R.id.mEtv);
        code.setText("12345");
        bind.findViewById(R.id.mBindTv).performClick();
        // After 300 ms there is still no toast, which shows the five-digit code never reached the
        // server.
        idle(300);
        assertNull(ShadowToast.getTextOfLatestToast());
        // Picks a six-digit code that is sure to differ from the one the server issued.
        String wrong = server.smsCode(NEW_MOBILE).equals("000000") ? "111111" : "000000";
        code.setText(wrong);
        bind.findViewById(R.id.mBindTv).performClick();
        until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(bind).getNextStartedActivity());
    }
}
