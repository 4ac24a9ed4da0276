/*
 * Turns a MapPoint into a JSON object string with lat and lng at eight decimals. Locale.US keeps
 * the decimal separator a dot.
 */
package app.platform;

import app.func.UnaryFunction;
import java.util.Locale;

public final class MapPointJsonEncoder implements UnaryFunction {
    @Override
    public final Object apply(Object value) {
        MapPoint point = (MapPoint) value;
        return String.format(Locale.US, "{\"lat\":%.8f,\"lng\":%.8f}", point.lat, point.lng);
    }
}
