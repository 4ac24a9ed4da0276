/*
 * Asks Play services whether the location settings allow updates, then requests updates with the
 * same LocationSettingsRequest and forwards each fix to positionCallback. When the check fails,
 * ResolutionFailureHandler decides what follows, and a resolution the user answers comes back
 * through handleActivityResult. errorCallback gets code 3 when the user declines the change.
 */
package app.trip;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;

import callbacks.ErrorCallback;
import listeners.Listener;
import messaging.LocationClient;
import messaging.LocationSettingsRequest;
import trip.MapView;

/**
 * Takes positions from Play services. A failed settings check goes to ResolutionFailureHandler;
 * the resolution's result comes back through ActivityResultRouter under requestCode.
 */
public final class PlayLocationChecker implements LocationSettingsChecker, LocationListener {
    /**
     * A shared counter: each new checker takes the next code, so the first gets 0x4c00 and the
     * second 0x4c01.
     */
    public static int nextRequestCode = 0x4c00;

    public final Context context;
    public final CheckListener options;
    public final LocationClient client;
    public final int requestCode = nextRequestCode++;
    public LocationSettingsRequest settingsRequest;
    public MapView positionCallback;
    public ErrorCallback errorCallback;

    public PlayLocationChecker(Context context, CheckListener options) {
        this.context = context;
        this.options = options;
        this.client = new LocationClient(context);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode) {
        // A code from another checker or screen is left for the other listeners.
        if (requestCode != this.requestCode) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            // The user accepted the change, so updates start with the stored request without a new
            // check.
            retry(settingsRequest);
        } else {
            errorCallback.onError(3);
        }
        return true;
    }

    @Override
    public void setListener(Listener listener) {
    }

    @Override
    public void checkSettings(LocationSettingsRequest settingsRequest, LocationSettingsRequest settingsRequest2) {
    }

    @Override
    public void dispose() {
        // Stops the Play services updates that retry registered.
        client.removeLocationUpdates(this);
    }

    @Override
    public void startResolution(Activity activity, MapView positionCallback, ErrorCallback errorCallback) {
        this.positionCallback = positionCallback;
        this.errorCallback = errorCallback;
        LocationSettingsRequest request = new LocationSettingsRequest();
        // Kept for handleActivityResult, which runs later from the activity.
        settingsRequest = request;
        client.checkLocationSettings(request, () -> retry(request),
                new ResolutionFailureHandler(this, activity, errorCallback));
    }

    /** Starts the updates for the request, without a settings check. */
    public void retry(LocationSettingsRequest request) {
        client.requestLocationUpdates(request, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        positionCallback.deliverLocation(location);
    }
}
