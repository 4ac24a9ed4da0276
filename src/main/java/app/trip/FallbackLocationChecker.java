/*
 * Sends every fix from one LocationManager provider to the callback given to startResolution,
 * until dispose unregisters it. It reads the location switch once at start and fails at once with
 * error 3 rather than asking the user to change settings.
 */
package app.trip;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import callbacks.ErrorCallback;
import listeners.Listener;
import messaging.LocationSettingsRequest;
import trip.MapView;

/**
 * Takes positions straight from the platform's LocationManager. It has no settings resolution: with
 * location switched off it reports error 3.
 */
public final class FallbackLocationChecker implements LocationSettingsChecker, LocationListener {
    public final Context context;
    public final CheckListener options;
    public final LocationManager locationManager;
    public MapView positionCallback;

    public FallbackLocationChecker(Context context, CheckListener options) {
        this.context = context;
        this.options = options;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * This checker never starts a resolution screen, so no request code belongs to it.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode) {
        return false;
    }

    @Override
    public void setListener(Listener listener) {
    }

    @Override
    public void checkSettings(LocationSettingsRequest settingsRequest, LocationSettingsRequest settingsRequest2) {
    }

    @Override
    public void dispose() {
        // Unregisters this listener, so no further fixes reach positionCallback.
        locationManager.removeUpdates(this);
    }

    @Override
    public void startResolution(Activity activity, MapView positionCallback, ErrorCallback errorCallback) {
        // Checked before the callback is stored, so with location off no updates are requested;
        // error 3 reaches Dart as LOCATION_SERVICES_DISABLED.
        if (!LocationSettingsChecker.isLocationEnabled(context)) {
            errorCallback.onError(3);
            return;
        }
        this.positionCallback = positionCallback;
        // GPS is used whenever that provider is on; otherwise the network provider is used.
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER
                : LocationManager.NETWORK_PROVIDER;
        // A zero interval and a zero distance deliver every fix, and the main looper makes
        // onLocationChanged run on the UI thread.
        locationManager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
    }

    @Override
    public void onLocationChanged(Location location) {
        positionCallback.deliverLocation(location);
    }
}
