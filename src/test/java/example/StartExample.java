/*
 * Runs the app's channels end to end and prints the results instead of asserting them. Most calls
 * go through show, which waits for each reply before printing it. The location part differs: a
 * position request is left pending while a GPS fix is simulated, and its reply is printed only
 * after the looper delivers that fix. At the end, every message the app sent towards Dart is
 * listed, and the Backend is stopped in finally even if a call fails.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.daltelor.customer_app.Harness;
import com.daltelor.customer_app.MainActivity;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import channel.Messenger;

/**
 * The app's start: Robolectric hosts MainActivity and its device, and this plays the Dart side,
 * sending a few calls on each channel and printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    Messenger dart;

    Messenger.Reply show(String channel, String method, Map<String, Object> arguments) throws InterruptedException {
        // Waits through Harness.answered, so a call that never answers fails the run after its
        // 20-second limit.
        Messenger.Reply reply = Harness.answered(dart.call(channel, method, arguments));
        System.out.println(channel + " " + method + " -> " + reply);
        return reply;
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Harness.start();
        dart = activity.messenger;
        Backend backend = new Backend(0, new File("target"));
        try {
            show("daltelor.customer/storage", "setString", Map.of("key", "mobile", "value", "09120000000"));
            show("daltelor.customer/storage", "getString", Map.of("key", "mobile"));
            // A blank key shows what an error reply prints as.
            show("daltelor.customer/storage", "getString", Map.of("key", " "));
            show("daltelor.customer/app_update", "getVersionName", null);
            show("daltelor.customer/app_update", "getPreferredAbi", null);
            show("daltelor.customer/app_update", "downloadAndInstallApk", Map.of("apkUrl", backend.url("/files/update-newer.apk")));
            // A successful download ends by starting the installer; its content URI is printed.
            System.out.println("  installer opened for " + shadowOf(activity).getNextStartedActivity().getData());
            // No tripCode is given, so the watch relies on clientTripId.
            show("daltelor.customer/trip_acceptance", "startTripAcceptanceWatch", Map.of("apiUrl", backend.url("/trips/status"),
                    "mobile", "09120000000", "authToken", "secret", "clientTripId", "c-1"));
            show("daltelor.customer/trip_acceptance", "playTripAccepted", Map.of("tripKey", "c-1"));
            // The same key a second time answers false.
            show("daltelor.customer/trip_acceptance", "playTripAccepted", Map.of("tripKey", "c-1"));
            // The view is created with id 1, so its commands use the channel ending in /1. They
            // are held until the page reports ready.
            show("flutter/platform_views", "create", Map.of("id", 1, "viewType", "daltelor.customer/neshan-map",
                    "params", Map.of("lat", 35.7, "lng", 51.4, "mapKey", "web-key")));
            show("daltelor.customer/neshan-map/1", "setCamera", Map.of("lat", 35.71, "lng", 51.41, "zoom", 14));
            show("daltelor.customer/neshan-map/1", "fitBounds", Map.of("points", java.util.List.of()));

            // Sent without waiting, because its reply is printed only after the simulated fix
            // below.
            Messenger.Reply position = dart.call("daltelor.customer/location", "getCurrentPosition", Map.of());
            show("daltelor.customer/location_updates", "listen", null);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(35.6997);
            fix.setLongitude(51.3380);
            // The fix is delivered to listeners on the main looper, so the looper is idled before
            // the pending position is printed.
            shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("daltelor.customer/location getCurrentPosition -> " + position);
            // The update stream is cancelled before the sent messages are listed.
            show("daltelor.customer/location_updates", "cancel", null);

            System.out.println("Sent to the Dart side:");
            for (Messenger.Message message : dart.sent) {
                System.out.println("  " + message.channel() + " " + message.method() + " " + message.arguments());
            }
        } finally {
            backend.stop();
        }
    }
}
