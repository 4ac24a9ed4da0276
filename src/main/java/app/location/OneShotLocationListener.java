/*
 * Completes a single location request exactly once. The first location or error sets the shared
 * fired flag and unregisters the settings checker from the engine's router. It then disposes the
 * checker, drops the request id from the engine's stream map and answers the MethodResult. Any
 * later callback finds the flag set and does nothing.
 */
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
   /**
    * One-element array, so every holder of the same array sees the flag once it is set; only index
    * 0 is used.
    */
   public final boolean[] fired;
   public final LocationSettingsChecker checker;
   public final String requestId;
   public final MethodResult callback;

   public OneShotLocationListener(
           PluginHolder engine, boolean[] fired, LocationSettingsChecker checker, String requestId, MethodResult callback
   ) {
      this.engine = engine;
      this.fired = fired;
      this.checker = checker;
      this.requestId = requestId;
      this.callback = callback;
   }

   @Override
   public void deliverLocation(Location location) {
      // Cleanup runs before the answer, so the request id is gone from the map by the time the
      // caller hears back.
      if (!fired[0]) {
         fired[0] = true;
         ((ActivityResultRouter)engine.router).listeners.remove(checker);
         checker.dispose();
         ((HashMap)engine.streams).remove(this.requestId);
         this.callback.success(BitmapTransforms.toMap(location));
      }
   }

   @Override
   public void onError(int errorCode) {
      if (!fired[0]) {
         fired[0] = true;
         ((ActivityResultRouter)engine.router).listeners.remove(checker);
         checker.dispose();
         ((HashMap)engine.streams).remove(this.requestId);
         // Unlike the success path, the error carries no details object.
         this.callback.error(GeolocatorErrors.code(errorCode), GeolocatorErrors.message(errorCode), null);
      }
   }
}
