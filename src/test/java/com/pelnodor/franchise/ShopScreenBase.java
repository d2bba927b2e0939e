package com.pelnodor.franchise;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelnodor.franchise.bean.LoginInfo;
import com.pelnodor.franchise.bean.Result;
import com.pelnodor.franchise.server.ShopServer;
import com.pelnodor.franchise.server.Store;
import com.pelnodor.franchise.utils.EncryptUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The screens' tests: each starts the shop server replacement in-process on a free port, with its seed data, and
 * points the app at it through franchise.server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public abstract class ShopScreenBase {
    /** The seed's known user. */
    protected static final String MOBILE = "13800138000";
    protected static final String PASSWORD = "123456";

    protected ShopServer server;
    protected String base;
    protected MyApplication app;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new ShopServer(Store.seeded());
        base = "http://127.0.0.1:" + server.start(0);
        System.setProperty("franchise.server", base);
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        // the screens end, so they leave EventBus (one for the whole run) and answer no later test's events
        for (ActivityController<?> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ended) {
                // it ended itself
            }
        }
        server.stop();
        System.clearProperty("franchise.server");
    }

    /** Logs the known user in as LoginActivity does: the session, the stored login and its token. */
    protected LoginInfo logIn() throws Exception {
        String answer = post("/index.php/Api/FranchiseUser/login",
                "mobile=" + MOBILE + "&password=" + EncryptUtil.md5(PASSWORD) + "&device=test");
        Result<LoginInfo> result = new Gson().fromJson(answer, new TypeToken<Result<LoginInfo>>() {}.getType());
        app.mIsLogin = true;
        app.setLoginInfo(result.data);
        app.getSharedPreferences("user_config", Context.MODE_PRIVATE).edit()
                .putString("login_info_sp", new Gson().toJson(result.data)).apply();
        app.getSharedPreferences("user_login", Context.MODE_PRIVATE).edit()
                .putString("login_token", result.data.auth_token2).apply();
        app.setmFinanceData(result.data.power_info);
        return result.data;
    }

    /** Calls the server directly (form POST), e.g. to check what a screen changed; answers the JSON text. */
    protected String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Runs the main looper, as the network answers on other threads, until done holds (at most 10 s). */
    protected static void until(BooleanSupplier done) throws InterruptedException {
        for (int waited = 0; !done.getAsBoolean(); waited += 20) {
            assertTrue("timed out", waited < 10_000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Scrolls the list to its end, which asks a paged list for its next page, until it holds rows rows. */
    protected static void nextPage(RecyclerView list, int rows) throws InterruptedException {
        ViewTaps.scrollDown(list);
        until(() -> list.getAdapter().getItemCount() == rows);
    }

    /** Runs the main looper for ms of app time, with the network answering meanwhile. */
    protected static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
