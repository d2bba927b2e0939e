/*
 * Checks the phone screen that follows a third-party sign-in. A password shorter than six
 * characters is refused with a toast, and a valid one sends the SMS code and opens the code
 * screen. The test checks that the code screen gets the typed phone and the union id this screen
 * was started with, and that the server now holds a code for that number.
 */
package com.pelnodor.franchise.activity;

import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.toast;
import static com.pelnodor.franchise.ViewTaps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** After a third-party sign-in: the phone to bind gets its SMS code and the code screen opens with it. */
public class BindPhoneActivityTest extends ShopScreenBase {

    @Test
    public void sendsTheCodeAndOpensTheCodeScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BindPhoneActivity.class)
                .putExtra("nickname", "微信用户").putExtra("icon", "").putExtra("unionid", "u1").putExtra("alipayid", "")
                .putExtra("mode", 0);
        BindPhoneActivity a = start(BindPhoneActivity.class, intent);
        type(a, R.id.mMobileEtv, "13900002222");
        type(a, R.id.mPasswordEtv, "12345");
        tap(a, R.id.mNextTv);
        // "12345" has only five characters.
        assertEquals("登录密码不能小于6位", toast());
        type(a, R.id.mPasswordEtv, "123456");
        tap(a, R.id.mNextTv);
        // peek leaves the intent in place for getNextStartedActivity on the next line.
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BindCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13900002222", next.getStringExtra("phone"));
        assertEquals("u1", next.getStringExtra("unionid"));
        // A code stored for the number shows the request reached the server.
        assertNotNull(server.smsCode("13900002222"));
    }
}
