/*
 * Alerts the user once when a driver accepts a trip, and keeps the watch state of a pending trip
 * in one private SharedPreferences file. notifyTripAccepted registers the channels first. It then
 * uses "alerted:" flags in that file to fire at most once per trip key, and either posts the
 * notification or, when posting is blocked, only plays the sound. loadPendingTrip reads the watch
 * fields back, and clearTripState removes them. The event and reset callbacks do nothing, and
 * requests are completed with null.
 */
package app.trip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;

import com.daltelor.customer_app.MainActivity;
import com.daltelor.customer_app.R;

import app.platform.ChannelHelpers;
import app.platform.WatchData;
import requests.RequestData;
import compat.ResourceUtils;
import text.TextCleaner;
import events.EventSink;
import messaging.CallResult;
import plugins.RequestListener;
import notifications.AudioAttributesHelper;
import notifications.NotificationBuilder;
import notifications.NotifyHelper;

public class TripAcceptanceNotifier implements EventSink, RequestListener {
    @Nullable
    public static TripAcceptanceNotifier fallbackInstance;
    @Nullable
    public static TripAcceptanceNotifier instance;

    /**
     * Returns early below API 26 because notification channels don't exist there, so older devices
     * rely on the per-notification settings.
     */
    public static void createNotificationChannels(@androidx.annotation.NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        ChannelHelpers.noOp();

        final NotificationChannel waitingChannel = ChannelHelpers.createTripWaitingChannel();
        ChannelHelpers.setDriverWaitingDescription(waitingChannel);
        ChannelHelpers.silenceChannel(waitingChannel);
        ChannelHelpers.hideBadge(waitingChannel);

        // Refers to the raw resource by its numeric ID inside this package, a form that channels
        // and notifications accept as a sound URI.
        final Uri alertSound = Uri.parse(
                "android.resource://"
                        + context.getPackageName()
                        + "/" + R.raw.trip_accepted_alert);
        final AudioAttributes alertAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        ChannelHelpers.noOp();

        final NotificationChannel acceptedChannel = ChannelHelpers.createTripAcceptedChannel();
        ChannelHelpers.setTripAcceptedDescription(acceptedChannel);
        acceptedChannel.setSound(alertSound, alertAttributes);
        ChannelHelpers.enableChannelVibration(acceptedChannel);
        // The values are off/on durations in milliseconds: no delay, a 450 ms buzz, a 180 ms
        // pause, then another 450 ms buzz.
        acceptedChannel.setVibrationPattern(new long[]{0L, 450L, 180L, 450L});
        ChannelHelpers.setPrivateLockscreen(acceptedChannel);
        // Once a channel exists on a device, registering it again with the same ID doesn't change
        // its sound or vibration. Edits above therefore reach only devices that don't have the
        // channel yet.
        manager.createNotificationChannel(waitingChannel);
        manager.createNotificationChannel(acceptedChannel);
    }

    public static boolean notifyTripAccepted(
            @androidx.annotation.NonNull Context context,
            @androidx.annotation.NonNull String tripCode
    ) {
        createNotificationChannels(context);
        // Trimming makes codes such as "  T1 " and "T1" share one flag.
        final String safeTripCode = TextCleaner.trim(tripCode).toString();
        // Every trip whose trimmed code is empty shares the key "current" until clearTripState
        // ends that trip, so it alerts once per trip.
        final String tripKey = safeTripCode.length() > 0 ? safeTripCode : "current";
        final SharedPreferences preferences = context.getSharedPreferences("daltelor_trip_acceptance_watch", Context.MODE_PRIVATE);
        // clearTripState removes only the "current" flag, so a trip code's flag persists across
        // cleared trips.
        if (preferences.getBoolean("alerted:" + tripKey, false)) {
            return false;
        }
        // The flag is written before the notification is built or posted, so a later failure or a
        // denied permission still counts as alerted, and the next call returns false. apply()
        // updates the in-memory copy at once, so a second call in this process sees the flag.
        preferences.edit().putBoolean("alerted:" + tripKey, true).apply();

        final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Uses MainActivity when the package manager gives no launch intent for this package.
        final Intent contentIntent = launchIntent != null ? launchIntent : new Intent(context, MainActivity.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The same 8402 serves as this request code and as the notification ID below, so a later
        // alert replaces an earlier one. FLAG_UPDATE_CURRENT refreshes a matching existing
        // PendingIntent instead of creating a second one.
        final PendingIntent contentPendingIntent = PendingIntent.getActivity(
                context,
                8402,
                contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final Uri alertSound = Uri.parse(
                "android.resource://"
                        + context.getPackageName()
                        + "/" + R.raw.trip_accepted_alert);

        // On API 26+ the channel ID must match a registered channel, or the system doesn't show
        // the notification.
        final NotificationBuilder builder = new NotificationBuilder(context, "trip_accepted_v3");
        builder.notification.icon = com.daltelor.customer_app.R.mipmap.ic_launcher;
        builder.contentTitle = NotificationBuilder.limitLength("راننده سفر را پذیرفت");
        builder.contentText = NotificationBuilder.limitLength("مشخصات راننده و خودرو آماده مشاهده است.");
        builder.category = Notification.CATEGORY_TRANSPORT;
        builder.priority = Notification.PRIORITY_MAX;
        builder.visibility = Notification.VISIBILITY_PUBLIC;
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        builder.contentIntent = contentPendingIntent;
        builder.notification.sound = alertSound;
        builder.notification.audioStreamType = Notification.STREAM_DEFAULT;
        builder.notification.audioAttributes = AudioAttributesHelper.build(
                AudioAttributesHelper.setUsage(
                        AudioAttributesHelper.setContentType(
                                AudioAttributesHelper.newBuilder(),
                                AudioAttributes.CONTENT_TYPE_SONIFICATION
                        ),
                        AudioAttributes.USAGE_NOTIFICATION
                )
        );
        // Repeats the channel's pattern for devices below API 26, where the channel doesn't apply
        // and these per-notification settings are used.
        builder.notification.vibrate = new long[]{0L, 450L, 180L, 450L};
        final Notification notification = builder.build();

        // On API 33+ the notification can't appear without POST_NOTIFICATIONS, so only the sound
        // plays, and the call still returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ResourceUtils.checkPermission(context, "android.permission.POST_NOTIFICATIONS")
                    != PackageManager.PERMISSION_GRANTED) {
                playAlertSound(context);
                return true;
            }
        }
        // A SecurityException from posting also falls back to the sound. Every path past the flag
        // check returns true, and only an already-alerted key returns false.
        try {
            final NotifyHelper notificationManager = new NotifyHelper(context);
            notificationManager.notify(8402, notification);
            return true;
        } catch (SecurityException ignored) {
            playAlertSound(context);
            return true;
        }
    }

    /**
     * Uses the application context so the player doesn't hold on to the caller's context. A null
     * from create, when the resource can't be prepared, is skipped. The listeners are set before
     * start so neither the completion nor the error event is missed.
     */
    public static void playAlertSound(
            @androidx.annotation.NonNull Context context
    ) {
        try {
            final android.media.MediaPlayer player = android.media.MediaPlayer.create(
                    context.getApplicationContext(),
                    R.raw.trip_accepted_alert
            );
            if (player != null) {
                player.setOnCompletionListener(new app.platform.PlayerReleaseOnCompletion());
                player.setOnErrorListener(new app.platform.PlayerReleaseOnError());
                player.start();
            }
        } catch (Exception ignored) {
            // Alert sound is best-effort only.
        }
    }

    @Nullable
    public static final WatchData loadPendingTrip(
            @androidx.annotation.NonNull Context context
    ) {
        // Reads the same file that notifyTripAccepted and clearTripState use.
        final SharedPreferences preferences = context.getSharedPreferences("daltelor_trip_acceptance_watch", Context.MODE_PRIVATE);
        final String apiUrl = preferences.getString("apiUrl", "");
        // Each string is normalised to empty, so the checks below only need to compare lengths.
        final String safeApiUrl = apiUrl != null ? apiUrl : "";
        final String mobile = preferences.getString("mobile", "");
        final String safeMobile = mobile != null ? mobile : "";
        final String authToken = preferences.getString("authToken", "");
        final String safeAuthToken = authToken != null ? authToken : "";
        final String clientTripId = preferences.getString("clientTripId", "");
        final String safeClientTripId = clientTripId != null ? clientTripId : "";
        final String tripCode = preferences.getString("tripCode", "");
        final String safeTripCode = tripCode != null ? tripCode : "";
        final long startedAt = preferences.getLong("startedAt", 0L);
        // Returns null unless the URL, mobile and token are all set, at least one of trip ID and
        // trip code is set, and startedAt is positive. For example, a trip with only tripCode "T1"
        // and startedAt 1 still loads.
        if (safeApiUrl.length() == 0 || safeMobile.length() == 0 || safeAuthToken.length() == 0) {
            return null;
        }
        if (safeClientTripId.length() == 0 && safeTripCode.length() == 0) {
            return null;
        }
        if (startedAt <= 0L) {
            return null;
        }
        return new WatchData(
                safeApiUrl,
                safeMobile,
                safeAuthToken,
                safeClientTripId,
                safeTripCode,
                startedAt
        );
    }

    /**
     * Removes the watch fields and the shared "current" alerted: flag. The flags of trip codes
     * written by notifyTripAccepted are kept.
     */
    public static void clearTripState(
            @androidx.annotation.NonNull Context context
    ) {
        // Uses apply(), so the removal is written to disk in the background, while reads in this
        // process see it at once.
        final SharedPreferences preferences = context.getSharedPreferences("daltelor_trip_acceptance_watch", Context.MODE_PRIVATE);
        preferences
                .edit()
                .remove("apiUrl")
                .remove("mobile")
                .remove("authToken")
                .remove("clientTripId")
                .remove("tripCode")
                .remove("startedAt")
                .remove("alerted:current")
                .apply();
    }

    /**
     * Ignores incoming events, and onReset below is empty too, so neither callback changes any
     * state.
     */
    @Override
    public void onEvent(int eventId, @Nullable Object arguments) {
    }

    @Override
    public void onReset() {
    }

    /**
     * Reads the signatures from the package manager's info for that package, and throws
     * NameNotFoundException when the package isn't installed.
     */
    public Signature[] getSignatures(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
    }

    @Override
    public void onRequest(@androidx.annotation.NonNull RequestData requestData, @androidx.annotation.NonNull CallResult result) {
        // Completes every request with null, whatever it asks for, so no request is left pending.
        result.complete(null);
    }
}
