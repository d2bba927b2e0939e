package com.pelnodor.franchise;

import android.content.Context;

import com.pelnodor.franchise.bean.UserFinance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The session stored in "user_config" comes back when the process starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void loginAndFinanceAreRestoredAfterARestart() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertNull(app.getLoginInfo());

        // what the sign-in screens write
        app.getSharedPreferences("user_config", Context.MODE_PRIVATE).edit()
                .putString("login_info_sp", "{\"id\":\"42\",\"nickname\":\"店主\"}").commit();
        UserFinance finance = new UserFinance();
        finance.is_agent = 1;
        app.setmFinanceData(finance);

        MyApplication restarted = restart(app);
        assertEquals("42", restarted.getLoginInfo().id);
        assertEquals("店主", restarted.getLoginInfo().nickname);
        assertEquals(1, restarted.getFinanceData().is_agent);
    }

    /** A new application object on the same storage, as after the process was killed. */
    private static MyApplication restart(final MyApplication old) {
        MyApplication app = new MyApplication() {
            {
                attachBaseContext(old.getBaseContext());
            }
        };
        app.onCreate();
        return app;
    }
}
