/*
 * Runs RunApp the way Launch does, with a scripted stdin, against a ShopServer on a free port. It
 * checks that the printed log shows the login screen and then the main screen being started.
 */
package com.pelnodor.franchise.dev;

import static org.junit.Assert.assertTrue;

import com.pelnodor.franchise.server.ShopServer;
import com.pelnodor.franchise.server.Store;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** The start as the launcher runs it: splash, consent, login with the seed's user, the main screen. */
public class LaunchTest {

    @Test
    public void theLauncherGoesFromTheSplashToTheMainScreen() throws Exception {
        ShopServer server = new ShopServer(Store.seeded());
        // start(0) lets the system pick a port and answers it; the property tells the app where
        // the server is.
        System.setProperty("franchise.server", "http://127.0.0.1:" + server.start(0));
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        try {
            // Waits out the splash, accepts the consent dialog, types the credentials, logs in,
            // waits for the main screen and quits.
            System.setIn(new ByteArrayInputStream(("wait 2500\nclick 同意\ntext mMobileEtv 13800138000\n"
                    + "text mPasswordEtv 123456\nclick mLoginTv\nwait 5000\nquit\n").getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(shown, true, "UTF-8"));
            assertTrue(new JUnitCore().run(Request.method(RunApp.class, "run")).wasSuccessful());
        } finally {
            System.setIn(in);
            System.setOut(out);
            server.stop();
            System.clearProperty("franchise.server");
        }
        String log = shown.toString("UTF-8");
        // RunApp prints "start" and the class name for each activity it starts.
        assertTrue(log, log.contains("start com.pelnodor.franchise.activity.LoginActivity")
                && log.contains("start com.pelnodor.franchise.MainActivity"));
    }
}
