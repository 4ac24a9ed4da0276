/*
 * Static one-call wrappers around NotificationChannel, ColorSpace, WebView and autofill APIs. The
 * channel helpers build three channels: a low-importance trip-waiting channel, a high-importance
 * trip-accepted channel and a geolocator channel with no importance. Further helpers set
 * description, sound, badge, vibration and lockscreen visibility. Each helper does one thing, so
 * callers combine them in their own order.
 */
package app.platform;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.ColorSpace;
import android.view.View;
import android.webkit.WebView;

import view.AutofillView;

public abstract class ChannelHelpers {

   public static void setPrivateLockscreen(NotificationChannel channel) {
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
   }

   /**
    * Android keeps a channel's importance once it exists under an id, so changing the importance
    * here needs a new id.
    */
   public static NotificationChannel createTripWaitingChannel() {
      return new NotificationChannel("trip_waiting_v1", "وضعیت جستجوی راننده", NotificationManager.IMPORTANCE_LOW);
   }

   public static NotificationChannel createGeolocatorChannel(String name) {
      return new NotificationChannel("geolocator_channel_01", name, NotificationManager.IMPORTANCE_NONE);
   }

   public static ColorSpace srgbColorSpace() {
      return ColorSpace.get(ColorSpace.Named.SRGB);
   }

   public static void noOp() {
   }

   public static void setDriverWaitingDescription(NotificationChannel channel) {
      channel.setDescription("نمایش وضعیت انتظار برای پذیرش سفر");
   }

   public static void setWebViewRendererPriority(WebView view) {
      // Passing false keeps the renderer's important priority even while the view is not visible.
      view.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
   }

   public static void markImportantForAutofill(AutofillView view) {
      view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
   }

   /**
    * Created as high importance. Android keeps this setting under the same id, so a different
    * importance needs a new id.
    */
   public static NotificationChannel createTripAcceptedChannel() {
      return new NotificationChannel("trip_accepted_v3", "پذیرش سفر", NotificationManager.IMPORTANCE_HIGH);
   }

   /**
    * A null sound and null attributes make the channel silent.
    */
   public static void silenceChannel(NotificationChannel channel) {
      channel.setSound(null, null);
   }

   public static void hideBadge(NotificationChannel channel) {
      channel.setShowBadge(false);
   }

   public static void setTripAcceptedDescription(NotificationChannel channel) {
      channel.setDescription("هشدار پذیرفته\u200cشدن سفر توسط راننده");
   }

   public static void enableChannelVibration(NotificationChannel channel) {
      channel.enableVibration(true);
   }

   public static void setPublicLockscreen(NotificationChannel channel) {
      channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
   }
}
