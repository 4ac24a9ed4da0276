/*
 * Immutable value object that carries a location check's display strings, provider states and
 * view-model callback together. Each field is final and set once in the constructor.
 */
package app.trip;

import models.LocationViewModel;

public final class LocationCheckResult {
    public final String title;
    public final String text;
    public final String channel;
    public final LocationViewModel callback;
    public final boolean gpsEnabled;
    public final boolean networkEnabled;
    public final boolean required;
    /**
     * Boxed so it can be null, unlike the primitive flags beside it.
     */
    public final Integer code;

    public LocationCheckResult(String title, String text, String channel, LocationViewModel callback,
                        boolean gpsEnabled, boolean networkEnabled, boolean required, Integer code) {
        this.title = title;
        this.text = text;
        this.channel = channel;
        this.callback = callback;
        this.gpsEnabled = gpsEnabled;
        this.networkEnabled = networkEnabled;
        this.required = required;
        this.code = code;
    }
}
