/*
 * Stand-in for Google Play services' settings client and fused location provider, answered from
 * the device's LocationManager.
 */
package messaging;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Status;

import apierrors.ResolvableException;
import tasks.FailureListener;

public final class LocationClient {
    public final Context context;
    public final LocationManager locationManager;

    public LocationClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Succeeds when location is on; else fails with status 6, whose resolution opens the location settings. */
    public void checkLocationSettings(LocationSettingsRequest request, Runnable onSuccess, FailureListener onFailure) {
        if (locationManager.isLocationEnabled()) {
            onSuccess.run();
            return;
        }
        PendingIntent resolution = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        onFailure.handleException(new ResolvableException(new Status(6, resolution)));
    }

    public void requestLocationUpdates(LocationSettingsRequest request, LocationListener listener) {
        // The request is ignored, so updates always come from GPS on the main looper with no
        // minimum time or distance, unlike the fused provider, which takes its sources and rate
        // from the request.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationListener listener) {
        locationManager.removeUpdates(listener);
    }
}
