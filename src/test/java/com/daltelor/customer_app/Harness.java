/*
 * Shared helpers for the tests. args builds the argument maps passed to messenger calls, and start
 * creates MainActivity through Robolectric's full setup. idleUntil and answered let a test wait
 * for replies produced off the main thread by running posted work on the main looper.
 */
package com.daltelor.customer_app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import channel.Messenger;

/** Starts the app as the host does and waits for answers that come from other threads. */
public final class Harness {

    public static MainActivity start() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 20 seconds, idling the main looper each round so replies posted there
        // can run, and sleeping 20 ms between checks.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > deadline) {
                break;
            }
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a timeout fails with "timed out"
        // rather than returning quietly.
        assertTrue("timed out", done.getAsBoolean());
    }

    public static Messenger.Reply answered(Messenger.Reply reply) throws InterruptedException {
        idleUntil(reply::isAnswered);
        return reply;
    }

    /**
     * Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException, a
     * non-String key throws ClassCastException, and a repeated key keeps its last value.
     */
    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
