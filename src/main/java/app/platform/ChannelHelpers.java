package app.platform;

import android.app.NotificationChannel;
import android.graphics.ColorSpace;
import android.webkit.WebView;

import view.AutofillView;

public abstract class ChannelHelpers {

   public static void setPrivateLockscreen(NotificationChannel channel) {
      channel.setLockscreenVisibility(0);
   }

   public static NotificationChannel createTripWaitingChannel() {
      return new NotificationChannel("trip_waiting_v1", "وضعیت جستجوی راننده", 2);
   }

   public static NotificationChannel createGeolocatorChannel(String name) {
      return new NotificationChannel("geolocator_channel_01", name, 0);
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
      view.setRendererPriorityPolicy(2, false);
   }

   public static void markImportantForAutofill(AutofillView view) {
      view.setImportantForAutofill(1);
   }

   public static NotificationChannel createTripAcceptedChannel() {
      return new NotificationChannel("trip_accepted_v3", "پذیرش سفر", 4);
   }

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
      channel.setLockscreenVisibility(1);
   }
}
