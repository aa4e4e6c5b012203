/*
 * Shares one stub web server among all test classes in the JVM. It also gives the tests a way to
 * advance Robolectric's paused main looper while waiting on real network threads. start() must run
 * before any test touches the network. await() is the only place where looper time moves forward.
 */
package ru.elbedex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Starts the stub sites of stubs/ on the proxy port that the build sets, unless they already
 * answer there, and runs the main looper while the app's background threads talk to them.
 */
public final class StubSites {
    /**
     * Holds the process started by this JVM. It stays null when the server was already answering,
     * so later calls fall back to the socket probe.
     */
    private static Process server;

    public static synchronized void start() throws Exception {
        String host = System.getProperty("http.proxyHost");
        int port = Integer.parseInt(System.getProperty("http.proxyPort"));
        if (server != null || answers(host, port)) return;
        // The stub script gets the port and a catalogue path, which can be overridden by the
        // sites.catalogue property. All of its output goes to target/sites.log.
        server = new ProcessBuilder("python3", "stubs/sites.py", String.valueOf(port),
                System.getProperty("sites.catalogue", "stubs/catalogue.json"))
                .redirectErrorStream(true).redirectOutput(new File("target/sites.log")).start();
        // Kills the stub server when the JVM exits, so the next build can bind the port again.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls about 101 times at 50 ms, roughly five seconds, before failing the test.
        for (int tries = 0; !answers(host, port); tries++) {
            if (tries > 100) fail("the stub sites did not start");
            Thread.sleep(50);
        }
    }

    /**
     * A completed TCP connection counts as answering; no HTTP exchange is tried.
     */
    private static boolean answers(String host, int port) {
        try (Socket socket = new Socket(host, port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The condition is checked on the test thread between slices of looper time. It fails after 15
     * s of wall time.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Runs the looper once before the first check, so work posted by the caller, such as a
        // click, has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // A real sleep gives the app's background threads time to finish. Then the looper time
            // that follows delivers their results to the main thread.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
