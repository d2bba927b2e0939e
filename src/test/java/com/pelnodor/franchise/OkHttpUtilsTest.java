/*
 * Checks that OkHttpUtils sends its POST to the host named in the franchise.server system
 * property, and that without the property a URL comes back unchanged. The first test runs a JDK
 * HttpServer on a local port that records the request's path, query and body, then waits for the
 * callback on the Robolectric main looper. tearDown clears the property and stops the server after
 * each test, so neither test depends on the order they run in.
 */
package com.pelnodor.franchise;

import android.os.Looper;

import com.pelnodor.franchise.utils.OkHttpUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * With franchise.server set, a request goes to that server, keeping the URL's path and query.
 */
@RunWith(RobolectricTestRunner.class)
public class OkHttpUtilsTest {
    /**
     * Only the first test creates a server; the other test leaves this null, which tearDown checks
     * for.
     */
    private HttpServer mServer;

    @After
    public void tearDown() {
        // System properties are shared by the whole JVM, so leaving this set would send later
        // tests to a port that no longer listens.
        System.clearProperty("franchise.server");
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    @Test
    public void postGoesToTheConfiguredServer() throws Exception {
        // An array so the handler lambda, which runs on the server's thread, can store results:
        // index 0 is the path, 1 the query, 2 the body.
        final String[] seen = new String[3];
        // Port 0 lets the OS pick a free port, and backlog 0 takes the system default; the real
        // port is read back when the property is set.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            seen[0] = exchange.getRequestURI().getPath();
            seen[1] = exchange.getRequestURI().getQuery();
            seen[2] = readAll(exchange.getRequestBody());
            byte[] answer = "{\"error_code\":0}".getBytes(StandardCharsets.UTF_8);
            // The length is passed as the exact byte count, so the reply is sent with a fixed
            // Content-Length rather than chunked.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        mServer.start();
        System.setProperty("franchise.server", "http://127.0.0.1:" + mServer.getAddress().getPort());

        final String[] response = new String[1];
        // Counted down by either callback, so reaching zero shows only that one of them ran; the
        // text in response tells which one.
        final CountDownLatch done = new CountDownLatch(1);
        Map<String, String> params = new HashMap<>();
        params.put("uid", "7");
        // The host mall.example is swapped for the local server, so the handler should see the
        // path /index.php/Api/Good/list, the query page=2 and the form body uid=7.
        new OkHttpUtils().OkHttpPost(params, "https://mall.example/index.php/Api/Good/list?page=2",
                new OkHttpUtils.ResponseCallback() {
                    @Override
                    public void onFail(String errorStr) {
                        response[0] = "fail " + errorStr;
                        done.countDown();
                    }

                    @Override
                    public void onResponse(String responseStr) {
                        response[0] = responseStr;
                        done.countDown();
                    }
                });

        // the answer comes on the main looper
        for (int i = 0; i < 500 && done.getCount() > 0; i++) {
            // At most 500 rounds of 20 ms, about 10 s, before the count assertion below fails.
            Thread.sleep(20);
            // Runs what the client posted to the main looper, which is where the callback is
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, done.getCount());
        // If onFail ran instead, response starts with "fail " and this assertion shows the error
        // text.
        assertEquals("{\"error_code\":0}", response[0]);
        assertEquals("/index.php/Api/Good/list", seen[0]);
        assertEquals("page=2", seen[1]);
        assertEquals("uid=7", seen[2]);
    }

    @Test
    public void withoutTheSettingTheUrlIsKept() {
        // With the property cleared by tearDown, serverUrl returns the URL with its host, path and
        // query as given.
        assertEquals("https://mall.example/index.php/Api/Good/list?page=2",
                OkHttpUtils.Companion.serverUrl("https://mall.example/index.php/Api/Good/list?page=2").toString());
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // read returns -1 at the end of the stream; it can't return 0 here because the buffer is
        // never empty.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        // Decoding happens once, after all bytes are collected, so a UTF-8 character split across
        // two reads still comes out whole.
        return out.toString("UTF-8");
    }
}
