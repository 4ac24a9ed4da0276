/*
 * Carries the location service object from onBind to a client that binds to the service.
 */
package app.location;

import android.os.Binder;

import com.baseflow.geolocator.GeolocatorLocationService;

/** What the location service hands a bound client. */
public final class LocalBinder extends Binder {
    public final GeolocatorLocationService service;

    public LocalBinder(GeolocatorLocationService service) {
        this.service = service;
    }
}
