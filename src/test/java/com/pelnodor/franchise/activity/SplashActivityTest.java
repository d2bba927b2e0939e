/*
 * Checks where the launcher's splash screen leads: with no login it starts LoginActivity, and with
 * a token kept from an earlier login it signs in again and goes on through SplashAdActivity to
 * MainActivity.
 */
package com.pelnodor.franchise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelnodor.franchise.MainActivity;
import com.pelnodor.franchise.ShopScreenBase;

import org.junit.Test;

/** The start: the launcher activity opens the login screen, or logs in again with a stored token. */
public class SplashActivityTest extends ShopScreenBase {

    @Test
    public void withoutTokenOpensLogin() throws Exception {
        SplashActivity splash = start(SplashActivity.class);
        // Lets 2500 ms pass before the started screen is read.
        idle(2500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedTokenLogsInAgainAndShowsTheAdThenMain() throws Exception {
        logIn();
        // Clearing the in-memory login leaves only what logIn stored, so the splash has to sign in
        // again from that.
        app.mIsLogin = false;
        app.setLoginInfo(null);
        SplashActivity splash = start(SplashActivity.class);
        // peekNextStartedActivity leaves the Intent queued, so polling does not consume the Intent
        // the next line reads.
        until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent ad = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplashAdActivity.class.getName(), ad.getComponent().getClassName());
        assertTrue(app.mIsLogin);

        SplashAdActivity adActivity = start(SplashAdActivity.class, ad);
        until(() -> shadowOf(adActivity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(adActivity).getNextStartedActivity().getComponent().getClassName());
    }
}
