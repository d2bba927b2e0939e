package com.pelnodor.franchise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.pelnodor.franchise.MainActivity;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;

import org.junit.Test;

import java.time.Duration;

/** A tap on the splash ad opens its page, with the user's id; leaving the page opens the main screen. */
public class SplashAdActivityTest extends ShopScreenBase {
    private static final String LINK = "https://mall.shop.example/web/information/index.html";

    @Test
    public void tappingTheAdOpensItsPageThenTheMainScreen() throws Exception {
        logIn();
        // what the splash keeps of the ad it downloaded
        app.getSharedPreferences("user_config", Context.MODE_PRIVATE).edit()
                .putString("splash_ad_image", base + "/source/splash.png").putString("splash_ad_link_url", LINK).apply();
        SplashAdActivity ad = start(SplashAdActivity.class);
        ad.findViewById(R.id.act_ad_img).performClick();
        Intent page = shadowOf(ad).getNextStartedActivity();
        assertEquals(SplashWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(LINK, page.getStringExtra("url"));
        assertTrue(ad.isFinishing());

        SplashWebActivity web = start(SplashWebActivity.class, page);
        String loaded = shadowOf((WebView) web.findViewById(R.id.act_web_web_view)).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(LINK + "?&uid=1&"));
        web.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        // no countdown is left to open the main screen a second time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(null, shadowOf(ad).getNextStartedActivity());
    }
}
