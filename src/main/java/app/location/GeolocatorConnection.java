/*
 * Binds the geolocator location service to its host. On connect, it takes the service from a
 * LocalBinder, gives it the host's engine and raises its connected-engine count. When plugin state
 * exists, it also points that state's streams at the service. On disconnect, it clears the
 * service's activity and the host's reference to it.
 */
package app.location;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.baseflow.geolocator.GeolocatorLocationService;

import plugin.PluginHolder;

public final class GeolocatorConnection implements ServiceConnection {

   public final GeolocatorHost owner;

   public GeolocatorConnection(GeolocatorHost owner) {
      this.owner = owner;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // Binders of any other type are ignored, so owner.service keeps its previous value.
      if(binder instanceof LocalBinder) {
         GeolocatorLocationService service = ((LocalBinder)binder).service;
         owner.service = service;
         service.engine = owner.engine;
         // The count goes up on every connect, so binding twice counts twice.
         service.connectedEngines++;
         Log.d("FlutterGeolocator", "Flutter engine connected. Connected engine count " + service.connectedEngines);
         PluginHolder state = owner.pluginState;
         if(state != null) {
            state.streams = service;
         }
      }

   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      // The null check lets a disconnect without a prior connect do nothing.
      if(owner.service != null) {
         owner.service.activity = null;
         owner.service = null;
      }

   }
}
