/*
 * Common contract for PlayLocationChecker and FallbackLocationChecker, so ActivityResultRouter can
 * build either one and forward activity results to it. isLocationEnabled is a static helper that
 * needs no checker instance.
 */
package app.trip;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import listeners.Listener;
import messaging.LocationSettingsRequest;
import callbacks.ErrorCallback;
import trip.MapView;

public interface LocationSettingsChecker {

    /**
     * Counts location as on when either the GPS or the network provider is enabled, so a device
     * with only network location still passes.
     */
    static boolean isLocationEnabled(Context context) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        final boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gpsEnabled || networkEnabled;
    }

    /**
     * Returns true when this checker consumed the result, which stops the router's dispatch.
     */
    boolean handleActivityResult(int requestCode, int resultCode);

    void setListener(Listener listener);

    void checkSettings(LocationSettingsRequest settingsRequest, LocationSettingsRequest settingsRequest2);

    void dispose();

    void startResolution(Activity activity, MapView positionCallback, ErrorCallback errorCallback);
}
