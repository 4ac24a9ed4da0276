/*
 * Chooses which location-settings checker to build and passes activity results on to registered
 * checkers. createGpsChecker picks the Play-based or fallback checker. onActivityResult offers
 * each result to the listeners in order until one handles it.
 */
package app.trip;

import android.content.Context;
import android.content.Intent;

import availability.ApiAvailability;
import availability.Constants;
import plugins.ActivityResultListener;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ActivityResultRouter implements ActivityResultListener {
    public static ActivityResultRouter instance;
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

    /**
     * Returns the Play checker only when forceFallback is false and the availability check returns
     * 0. A NoClassDefFoundError falls through to the fallback, the same as any nonzero result.
     */
    public static LocationSettingsChecker createGpsChecker(Context context, boolean forceFallback, CheckListener options) {
        if (!forceFallback) {
            try {
                if (ApiAvailability.instance.checkAvailability(
                        context, Constants.MIN_PLAY_SERVICES_VERSION) == 0) {
                    return new PlayLocationChecker(context, options);
                }
            } catch (NoClassDefFoundError ignored) {
                // fall through to FallbackLocationChecker
            }
        }
        return new FallbackLocationChecker(context, options);
    }

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Iterates a snapshot of the copy-on-write list, so adding or removing a checker during
        // dispatch doesn't affect this loop. Every element must be a LocationSettingsChecker, or
        // the cast throws.
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            LocationSettingsChecker checker = (LocationSettingsChecker) iterator.next();
            // The first checker that claims the result ends dispatch, so later checkers never see
            // it.
            if (checker.handleActivityResult(requestCode, resultCode)) {
                return true;
            }
        }
        return false;
    }
}
