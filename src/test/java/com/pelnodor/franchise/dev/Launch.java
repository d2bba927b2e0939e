package com.pelnodor.franchise.dev;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The host's part for a run by hand: starts the app under Robolectric from its launcher activity (see RunApp) and
 * takes commands on stdin. Args: none. The shop server is named by -Dfranchise.server.
 */
public final class Launch {
    public static void main(String[] args) {
        // must be set before Robolectric initialises (surefire sets it through argLine)
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = new JUnitCore().run(Request.method(RunApp.class, "run"));
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
