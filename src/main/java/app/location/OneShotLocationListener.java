package app.location;

import android.location.Location;

import java.util.HashMap;

import callbacks.ErrorCallback;

import errors.GeolocatorErrors;

import plugin.PluginHolder;

import result.MethodResult;

import app.trip.ActivityResultRouter;
import app.trip.LocationSettingsChecker;
import trip.MapView;

import util.BitmapTransforms;

public final class OneShotLocationListener implements MapView, ErrorCallback {

   public final PluginHolder engine;
   public final boolean[] fired;
   public final LocationSettingsChecker listener;
   public final String streamId;
   public final MethodResult callback;

   public OneShotLocationListener(
           PluginHolder engine, boolean[] fired, LocationSettingsChecker listener, String streamId, MethodResult callback
   ) {
      this.engine = engine;
      this.fired = fired;
      this.listener = listener;
      this.streamId = streamId;
      this.callback = callback;
   }

   @Override
   public void deliverLocation(Location location) {
      boolean[] fired = this.fired;
      if (!fired[0]) {
         fired[0] = true;
         PluginHolder engine = this.engine;
         LocationSettingsChecker listener = this.listener;
         ((ActivityResultRouter)engine.router).listeners.remove(listener);
         listener.dispose();
         ((HashMap)engine.streams).remove(this.streamId);
         HashMap map = BitmapTransforms.toMap(location);
         this.callback.success(map);
      }
   }

   @Override
   public void onError(int errorCode) {
      boolean[] fired = this.fired;
      if (!fired[0]) {
         fired[0] = true;
         PluginHolder engine = this.engine;
         LocationSettingsChecker listener = this.listener;
         ((ActivityResultRouter)engine.router).listeners.remove(listener);
         listener.dispose();
         ((HashMap)engine.streams).remove(this.streamId);
         String code = GeolocatorErrors.code(errorCode);
         String message = GeolocatorErrors.message(errorCode);
         this.callback.error(code, message, null);
      }
   }
}
