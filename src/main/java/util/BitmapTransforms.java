/*
 * Converts a Location into the map that is sent to Dart for each position.
 */
package util;

import android.location.Location;

import java.util.HashMap;

public final class BitmapTransforms {

    /** A position as the Dart side reads it. */
    public static HashMap toMap(Location location) {
        HashMap map = new HashMap();
        map.put("latitude", location.getLatitude());
        map.put("longitude", location.getLongitude());
        // Milliseconds since the epoch, kept as a long.
        map.put("timestamp", location.getTime());
        // Float fields are widened to double, so an accuracy of 4f arrives as 4.0, as
        // GeolocatorHostTest checks.
        map.put("accuracy", (double) location.getAccuracy());
        map.put("altitude", location.getAltitude());
        map.put("speed", (double) location.getSpeed());
        map.put("heading", (double) location.getBearing());
        return map;
    }
}
