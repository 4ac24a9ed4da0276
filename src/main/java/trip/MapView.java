/*
 * The callback type for positions; GeolocatorHost passes OneShotLocationListener and
 * LocationResultSink to startResolution as this type.
 */
package trip;

import android.location.Location;

/** Receives each position that a location checker delivers. */
public interface MapView {
    void deliverLocation(Location location);
}
