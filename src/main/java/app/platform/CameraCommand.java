/*
 * Immutable camera target holding latitude, longitude, zoom and a duration, all as doubles, with
 * value-based equality and hashing.
 */
package app.platform;

public final class CameraCommand {
    public final double lat;
    public final double lng;
    public final double zoom;
    public final double durationSeconds;

    public CameraCommand(double lat, double lng, double zoom, double durationSeconds) {
        this.lat = lat;
        this.lng = lng;
        this.zoom = zoom;
        this.durationSeconds = durationSeconds;
    }

    @Override
    public boolean equals(Object v) {
        if (this == v) return true;
        if (!(v instanceof CameraCommand)) return false;
        CameraCommand p = (CameraCommand) v;
        // Each double is compared with Double.compare rather than ==, so NaN equals NaN and 0.0
        // differs from -0.0, matching the Double.hashCode values used below.
        if (Double.compare(this.lat, p.lat) != 0) return false;
        if (Double.compare(this.lng, p.lng) != 0) return false;
        if (Double.compare(this.zoom, p.zoom) != 0) return false;
        return Double.compare(this.durationSeconds, p.durationSeconds) == 0;
    }

    @Override
    public int hashCode() {
        // The hash folds in the four fields in equals order, for example h = 31*h +
        // Double.hashCode(lng).
        int hash = Double.hashCode(this.lat);
        hash = 31 * hash + Double.hashCode(this.lng);
        hash = 31 * hash + Double.hashCode(this.zoom);
        hash = 31 * hash + Double.hashCode(this.durationSeconds);
        return hash;
    }

    @Override
    public String toString() {
        return "CameraCommand(lat=" + this.lat + ", lng=" + this.lng + ", zoom=" + this.zoom + ", durationSeconds=" + this.durationSeconds + ")";
    }
}
