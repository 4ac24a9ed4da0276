/*
 * Forwards location results and error codes to a MessageChannel. Each location is sent as a
 * success after BitmapTransforms.toMap turns it into a map. Each error is sent as a code and
 * message pair looked up in GeolocatorErrors.
 */
package app.location;

import android.location.Location;

import callbacks.ErrorCallback;

import channel.MessageChannel;

import errors.GeolocatorErrors;

import trip.MapView;

import util.BitmapTransforms;

public final class LocationResultSink implements MapView, ErrorCallback {

   public final int mode;
   public final MessageChannel sink;

   public LocationResultSink(MessageChannel sink, int mode) {
      this.mode = mode;
      this.sink = sink;
   }

   @Override
   public void deliverLocation(Location location) {
      // Every mode value takes the same path, so mode does not change what is sent.
      switch (this.mode) {
         case 0 :
            this.sink.success(BitmapTransforms.toMap(location));
            return;
         default :
            this.sink.success(BitmapTransforms.toMap(location));
            return;
      }
   }

   @Override
   public void onError(int errorCode) {
      // As with locations, mode 1 and all other modes send the same code and message pair.
      switch (this.mode) {
         case 1 :
            this.sink.error(GeolocatorErrors.code(errorCode), GeolocatorErrors.message(errorCode));
            return;
         default :
            this.sink.error(GeolocatorErrors.code(errorCode), GeolocatorErrors.message(errorCode));
            return;
      }
   }
}
