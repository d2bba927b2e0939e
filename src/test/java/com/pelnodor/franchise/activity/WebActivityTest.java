/*
 * Opens WebActivity from settings entries and from an order's logistics view, and compares the URL
 * the WebView last loaded. The rules page gets uid=1, the app version and an md5 token, while the
 * about page gets only the version. The express page drops the title bar. The JWT bridge is called
 * directly to show that it closes the screen.
 */
package com.pelnodor.franchise.activity;

import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.pelnodor.franchise.conf.AndroidtoJs;
import com.pelnodor.franchise.utils.CommonUtil;
import com.pelnodor.franchise.utils.EncryptUtil;

import org.junit.Test;

/** The web screen loads the page it is given, with the signed-in user's id where the caller asks for it. */
public class WebActivityTest extends ShopScreenBase {

    /**
     * Taps the settings entry, takes the Intent it started and starts WebActivity from it, so the
     * loaded URL comes from the settings screen's extras.
     */
    private WebActivity open(SettingActivity from, int entry) {
        tap(from, entry);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return start(WebActivity.class, intent);
    }

    private static String loaded(WebActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.act_web_web_view)).getLastLoadedUrl();
    }

    @Test
    public void addsTheUserIdWhereAsked() throws Exception {
        logIn();
        SettingActivity settings = start(SettingActivity.class);
        String version = CommonUtil.getVersionCode(app);
        WebActivity rules = open(settings, R.id.mRuleView);
        // The URL carries uid=1, the version from CommonUtil.getVersionCode and, as
        // app_encrypt_token, the md5 of the literal shown, in that order.
        assertEquals("https://mall.shop.example/wap/index/protocol.html?code=rule_of_use&uid=1&app_version=" + version
                + "&app_encrypt_token=" + EncryptUtil.md5("1YOUR_TOKEN_SALT"), loaded(rules));
        assertEquals(View.VISIBLE, rules.findViewById(R.id.act_title_view).getVisibility());

        WebActivity about = open(settings, R.id.mAboutView);
        // The about page gets no uid and no token; its query starts with an empty "&".
        assertEquals("https://mall.shop.example/source/protocol/about.html?&app_version=" + version, loaded(about));
        tapText(about.findViewById(R.id.act_title_view), "返回");
        assertTrue(about.isFinishing());

        // The page calls the app back through its bridge, as the detail pages' do: here it closes the screen.
        WebActivity agreement = open(settings, R.id.mRuleView);
        // getJavascriptInterface answers the object the screen added under the name JWT.
        Object bridge = shadowOf((WebView) agreement.findViewById(R.id.act_web_web_view)).getJavascriptInterface("JWT");
        ((AndroidtoJs) bridge).finishActivity();
        assertTrue(agreement.isFinishing());
    }

    @Test
    public void theOrdersExpressPageIsShownWithoutTitleBar() throws Exception {
        logIn();
        OrderDetailActivity order = start(OrderDetailActivity.class, new Intent(app, OrderDetailActivity.class).putExtra("order_id", "6"));
        // The logistics view is shown only once the order has loaded, so the tap waits for it.
        until(() -> order.findViewById(R.id.mLogisticsView).getVisibility() == View.VISIBLE);
        tap(order, R.id.mLogisticsView);
        WebActivity web = start(WebActivity.class, shadowOf(order).getNextStartedActivity());
        assertEquals(View.GONE, web.findViewById(R.id.act_title_view).getVisibility());
        // Only the start is fixed; the rest of the query follows uid=1.
        assertTrue(loaded(web), loaded(web).startsWith("https://shop.example/web/order/express.html?no=6&uid=1&"));
    }
}
