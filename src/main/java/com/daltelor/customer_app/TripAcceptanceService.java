/*
 * Runs as a foreground service with an ongoing notification while a background thread polls the
 * trip's status. onStartCommand stores the START extras, reloads the watch from storage and starts
 * the poller only once. run reads the volatile watch on each round and sleeps between requests.
 * Acceptance, a STOP action or a missing watch all end in finish, which interrupts the poller and
 * removes the notification.
 */
package com.daltelor.customer_app;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.platform.WatchData;
import app.trip.TripAcceptanceNotifier;
import notifications.NotificationBuilder;

/**
 * Watches one trip until a driver accepts it. The watch is stored where
 * TripAcceptanceNotifier.loadPendingTrip reads it, so a restarted service goes on with it. While
 * it waits, the service polls GET apiUrl?mobile=&clientTripId=&tripCode= with the bearer token;
 * a 2xx JSON answer whose status is "accepted" ends the watch with the accepted alert.
 */
public final class TripAcceptanceService extends Service implements Runnable {

    /**
     * The wait after a not-accepted answer; each request can add up to 15 s to connect and 15 s to
     * read.
     */
    public static final long POLL_INTERVAL_MS = 3000L;

    /**
     * Written on the main thread by onStartCommand and read by the poller on each round; volatile
     * makes a newer watch visible to the running thread.
     */
    public volatile WatchData watch;
    public Thread poller;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service; the action is then
        // null and the stored watch is reloaded.
        String action = intent == null ? null : intent.getAction();
        if ("com.daltelor.customer_app.STOP_ACCEPTANCE_WATCH".equals(action)) {
            // State is cleared before finishing, so a later restart finds nothing to watch.
            TripAcceptanceNotifier.clearTripState(this);
            finish();
            return START_NOT_STICKY;
        }
        if ("com.daltelor.customer_app.START_ACCEPTANCE_WATCH".equals(action)) {
            // Extras go where loadPendingTrip reads them; commit writes synchronously, so the load
            // below sees them. A missing extra is stored as null.
            getSharedPreferences("daltelor_trip_acceptance_watch", MODE_PRIVATE)
                    .edit()
                    .putString("apiUrl", intent.getStringExtra("apiUrl"))
                    .putString("mobile", intent.getStringExtra("mobile"))
                    .putString("authToken", intent.getStringExtra("authToken"))
                    .putString("clientTripId", intent.getStringExtra("clientTripId"))
                    .putString("tripCode", intent.getStringExtra("tripCode"))
                    .putLong("startedAt", System.currentTimeMillis())
                    .commit();
        }
        // Reloaded for every action, so a restart without START goes on with the stored watch.
        watch = TripAcceptanceNotifier.loadPendingTrip(this);
        if (watch == null) {
            // START_NOT_STICKY keeps the system from restarting a service that has nothing to
            // watch.
            finish();
            return START_NOT_STICKY;
        }
        // The channels are created before a notification is posted on trip_waiting_v1.
        TripAcceptanceNotifier.createNotificationChannels(this);
        NotificationBuilder builder = new NotificationBuilder(this, "trip_waiting_v1");
        builder.notification.icon = R.mipmap.ic_launcher;
        builder.contentTitle = NotificationBuilder.limitLength("در انتظار پذیرش سفر");
        builder.contentText = NotificationBuilder.limitLength("به محض پذیرش سفر توسط راننده خبر می\u200cدهیم.");
        // The ongoing flag keeps the waiting notification from being swiped away.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        startForeground(8401, builder.build());
        // A repeated START only replaces watch; the running poller picks the new one up on its
        // next round.
        if (poller == null) {
            poller = new Thread(this, "trip-acceptance-watch");
            poller.start();
        }
        // START_STICKY brings the service back with a null intent, which reloads the stored watch.
        return START_STICKY;
    }

    @Override
    public void run() {
        try {
            while (true) {
                // A snapshot, so one round never mixes fields from two watches.
                WatchData current = watch;
                if (isAccepted(current)) {
                    // tripCode is shown when it is not empty, otherwise clientTripId.
                    TripAcceptanceNotifier.notifyTripAccepted(this,
                            current.tripCode.length() > 0 ? current.tripCode : current.clientTripId);
                    // Cleared before finish, so a restart does not watch an accepted trip.
                    TripAcceptanceNotifier.clearTripState(this);
                    finish();
                    return;
                }
                // An interrupt from finish or onDestroy makes this sleep throw, ending the loop;
                // an interrupt that lands during the request is raised by the next sleep.
                Thread.sleep(POLL_INTERVAL_MS);
            }
        } catch (InterruptedException stopped) {
            // the watch was stopped
        }
    }

    /** One status request; an answer that can't be had or read counts as not accepted yet. */
    public static boolean isAccepted(WatchData watch) {
        try {
            // Each value is URL-encoded as UTF-8, so a mobile written as 0912 345 is sent as
            // 0912+345.
            String query = "mobile=" + URLEncoder.encode(watch.mobile, "UTF-8")
                    + "&clientTripId=" + URLEncoder.encode(watch.clientTripId, "UTF-8")
                    + "&tripCode=" + URLEncoder.encode(watch.tripCode, "UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    watch.apiUrl + (watch.apiUrl.contains("?") ? "&" : "?") + query).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Authorization", "Bearer " + watch.authToken);
            connection.setRequestProperty("Accept", "application/json");
            try {
                int responseCode = connection.getResponseCode();
                // Any status outside 200 to 299, for example 401, counts as not accepted and
                // polling goes on.
                if (responseCode < 200 || responseCode >= 300) {
                    return false;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream inputStream = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // Reads until read returns -1, writing only the bytes filled in each pass.
                    for (int read = inputStream.read(buffer); read >= 0; read = inputStream.read(buffer)) {
                        body.write(buffer, 0, read);
                    }
                }
                // optString gives an empty string when status is missing, which counts as not
                // accepted.
                return "accepted".equals(new JSONObject(body.toString("UTF-8")).optString("status"));
            } finally {
                // Runs on the early return as well, so every round releases its connection.
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure, such as a malformed URL, an I/O error or JSON that cannot be parsed,
            // counts as not accepted.
            return false;
        }
    }

    public void finish() {
        // When finish runs on the poller itself, the interrupt only sets its flag, and run returns
        // straight after.
        if (poller != null) {
            poller.interrupt();
        }
        // Removes the waiting notification along with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Also covers a stop that does not go through finish.
        if (poller != null) {
            poller.interrupt();
        }
        super.onDestroy();
    }
}
