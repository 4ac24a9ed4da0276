/*
 * Covers watching a trip until the driver accepts it. startTripAcceptanceWatch stores the watch in
 * shared preferences and starts TripAcceptanceService. The test runs that service by hand with the
 * intent it was started with. The service checks the Backend's status endpoint and, once the trip
 * is accepted, posts notification 8402, clears the stored watch and stops itself. playTripAccepted
 * gives the Dart side an alert that plays once per trip key.
 */
package com.daltelor.customer_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import app.platform.WatchData;
import app.trip.TripAcceptanceNotifier;
import backend.Backend;
import channel.Messenger;

@RunWith(RobolectricTestRunner.class)
public class TripAcceptanceTest {
    static final String TRIP = "daltelor.customer/trip_acceptance";

    MainActivity activity;
    Messenger messenger;
    NotificationManager notifications;
    Backend backend;

    @Before
    public void start() throws Exception {
        activity = Harness.start();
        messenger = activity.messenger;
        notifications = activity.getSystemService(NotificationManager.class);
        // Granted in setup so notifications posted by the app are not refused.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        backend = new Backend(0, new File("target"));
    }

    @After
    public void stop() {
        backend.stop();
    }

    Map<String, Object> watch(String authToken) {
        // tripCode is padded to show that the stored watch keeps it trimmed as "T-17".
        return Harness.args("apiUrl", backend.url("/trips/status"), "mobile", "09120000000",
                "authToken", authToken, "clientTripId", "c-17", "tripCode", " T-17 ");
    }

    /** The next intent that started this service; the location service's binding is passed over. */
    Intent nextTripServiceIntent() {
        // Consumes started-service intents until one names TripAcceptanceService, so each call
        // returns the next such start, or null once none remain.
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(TripAcceptanceService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Plays the host: runs the service with the intent that the app started it with. */
    ServiceController<TripAcceptanceService> runStartedService() {
        // Creates the service and then delivers the start command with startId 1, in the order the
        // system uses.
        return Robolectric.buildService(TripAcceptanceService.class, nextTripServiceIntent()).create().startCommand(0, 1);
    }

    @Test
    public void watchEndsInTheAcceptedAlertOnceTheDriverAccepts() throws Exception {
        // The Backend only knows this trip under the same mobile, client id, code and token that
        // the watch sends.
        backend.addTrip("09120000000", "c-17", "T-17", "secret");
        assertEquals(true, messenger.call(TRIP, "startTripAcceptanceWatch", watch("secret")).value);
        TripAcceptanceService service = runStartedService().get();

        WatchData stored = TripAcceptanceNotifier.loadPendingTrip(activity);
        assertEquals("T-17", stored.tripCode);
        // While waiting, the service runs in the foreground under the waiting channel.
        assertEquals("trip_waiting_v1", shadowOf(service).getLastForegroundNotification().getChannelId());
        Thread.sleep(500);
        // Half a second with the trip unaccepted posts no alert.
        assertNull(shadowOf(notifications).getNotification(8402));

        backend.accept("c-17");
        // The status check runs off the main thread, so the test pumps the looper until the
        // service stops itself.
        Harness.idleUntil(() -> shadowOf(service).isStoppedBySelf());
        Notification alert = shadowOf(notifications).getNotification(8402);
        assertEquals("trip_accepted_v3", alert.getChannelId());
        assertEquals("راننده سفر را پذیرفت", shadowOf(alert).getContentTitle());
        assertEquals("مشخصات راننده و خودرو آماده مشاهده است.", shadowOf(alert).getContentText());
        assertEquals(Notification.CATEGORY_TRANSPORT, alert.category);
        assertEquals(Notification.PRIORITY_MAX, alert.priority);
        assertEquals(Notification.VISIBILITY_PUBLIC, alert.visibility);
        assertTrue((alert.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertNotNull(alert.contentIntent);
        // The alert sound is the app's raw resource, and the vibration pattern has four entries.
        assertEquals("android.resource://com.daltelor.customer_app/" + R.raw.trip_accepted_alert, alert.sound.toString());
        assertEquals(4, alert.vibrate.length);
        // The stored watch is cleared once the alert has gone out.
        assertNull(TripAcceptanceNotifier.loadPendingTrip(activity));
        // the service alerted for this trip, so the Dart side's own alert is not repeated
        assertEquals(false, messenger.call(TRIP, "playTripAccepted", Harness.args("tripKey", "T-17")).value);
    }

    @Test
    public void watchWithoutCredentialsIsRefused() {
        Messenger.Reply reply = messenger.call(TRIP, "startTripAcceptanceWatch", watch(" "));
        // A blank token is refused with WATCH_ARGUMENTS_INVALID before any service starts.
        assertEquals("WATCH_ARGUMENTS_INVALID", reply.errorCode);
        assertNull(nextTripServiceIntent());
    }

    @Test
    public void playTripAcceptedAlertsOncePerTrip() {
        assertEquals(true, messenger.call(TRIP, "playTripAccepted", Harness.args("tripKey", "A1")).value);
        assertNotNull(shadowOf(notifications).getNotification(8402));
        // " A1 " is trimmed to the key that already played, so it answers false; a different key
        // plays again.
        assertEquals(false, messenger.call(TRIP, "playTripAccepted", Harness.args("tripKey", " A1 ")).value);
        assertEquals(true, messenger.call(TRIP, "playTripAccepted", Harness.args("tripKey", "B2")).value);
    }

    @Test
    public void tripsWithoutACodeAlertOnceEachTrip() {
        // A blank key and null arguments count as the same codeless trip, so only the first call
        // plays. Stopping the watch resets this, letting the next codeless trip play.
        assertEquals(true, messenger.call(TRIP, "playTripAccepted", Harness.args("tripKey", " ")).value);
        assertEquals(false, messenger.call(TRIP, "playTripAccepted", null).value);
        messenger.call(TRIP, "stopTripAcceptanceWatch", null);
        assertEquals(true, messenger.call(TRIP, "playTripAccepted", null).value);
    }

    @Test
    public void stopClearsTheWatchAndStopsTheService() {
        messenger.call(TRIP, "startTripAcceptanceWatch", watch("secret"));
        runStartedService();
        assertNotNull(TripAcceptanceNotifier.loadPendingTrip(activity));

        assertEquals(true, messenger.call(TRIP, "stopTripAcceptanceWatch", null).value);
        assertNull(TripAcceptanceNotifier.loadPendingTrip(activity));
        ServiceController<TripAcceptanceService> stopping = runStartedService();
        // Stopping sends the service a STOP_ACCEPTANCE_WATCH start, which the service answers by
        // stopping itself.
        assertEquals("com.daltelor.customer_app.STOP_ACCEPTANCE_WATCH", stopping.getIntent().getAction());
        assertTrue(shadowOf(stopping.get()).isStoppedBySelf());
    }

    @Test
    public void restartedServiceResumesTheStoredWatch() {
        SharedPreferences watch = activity.getSharedPreferences("daltelor_trip_acceptance_watch", 0);
        watch.edit().putString("apiUrl", backend.url("/trips/status")).putString("mobile", "0912")
                .putString("authToken", "t").putString("tripCode", "T-9").putLong("startedAt", 5L).commit();
        // The service is built without an intent, and onStartCommand gets null as it would after a
        // system restart. It rebuilds the watch from the stored preferences, keeping tripCode and
        // startedAt, and asks to stay sticky.
        TripAcceptanceService service = Robolectric.buildService(TripAcceptanceService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals("T-9", service.watch.tripCode);
        assertEquals(5L, service.watch.startedAt);
        // Ends the resumed watch before the test finishes.
        service.onDestroy();
    }

    @Test
    public void pendingTripNeedsCredentialsATripAndAStart() {
        SharedPreferences watch = activity.getSharedPreferences("daltelor_trip_acceptance_watch", 0);
        watch.edit().putString("apiUrl", "u").putString("mobile", "m").putString("authToken", "t")
                .putString("clientTripId", "c").commit();
        // All credentials plus a clientTripId are not enough without startedAt.
        assertNull(TripAcceptanceNotifier.loadPendingTrip(activity));
        watch.edit().putLong("startedAt", 1L).commit();
        assertEquals("c", TripAcceptanceNotifier.loadPendingTrip(activity).clientTripId);
        watch.edit().remove("clientTripId").commit();
        // With no clientTripId and no tripCode, there is no trip to watch.
        assertNull(TripAcceptanceNotifier.loadPendingTrip(activity));
        watch.edit().putString("tripCode", "t-1").remove("mobile").commit();
        // Restoring a tripCode does not help once mobile is gone, so mobile is required.
        assertNull(TripAcceptanceNotifier.loadPendingTrip(activity));
    }
}
