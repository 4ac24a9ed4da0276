package app.platform;

import app.func.UnaryFunction;
import java.util.Arrays;
import java.util.Locale;

public final class MapPointJsonEncoder implements UnaryFunction {
    @Override
    public final Object apply(Object value) {
        MapPoint point = (MapPoint) value;
        Object[] args = new Object[] { point.lat, point.lng };
        Locale locale = Locale.US;
        // Locale.US keeps the decimal separator a dot in any device locale; %.8f gives eight
        // decimals, e.g. 35.7 becomes 35.70000000.
        String result = String.format(locale, "{\"lat\":%.8f,\"lng\":%.8f}", Arrays.copyOf(args, 2));
        return result;
    }
}
