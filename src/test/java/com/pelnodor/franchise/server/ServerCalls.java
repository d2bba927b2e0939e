/*
 * A JUnit base class: before each test it builds a ShopServer over Store.seeded() and starts it,
 * keeping the port that start answers, and after each test it stops it. Subclasses call post,
 * which sends name and value pairs as a URL-encoded POST to that port's /index.php/Api/ path and
 * parses the JSON reply.
 */
package com.pelnodor.franchise.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;

/** The server rules' tests: each starts the shop server stand-in on a free port, with the seed data. */
public abstract class ServerCalls {
    protected ShopServer server;
    private int port;

    @Before
    public void start() throws Exception {
        server = new ShopServer(Store.seeded());
        port = server.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Posts the form (name, value, ...) to Api/<path> and answers the envelope. */
    protected JsonObject post(String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            // Pairs run name then value. Only values are encoded, and an odd count throws on
            // form[i + 1]. For example ("a", "1", "b", "x y") gives a=1&b=x+y.
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/index.php/Api/" + path).openConnection();
        // Asking for output turns the request into a POST.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, JsonObject.class);
        }
    }
}
