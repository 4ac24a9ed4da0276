/*
 * Immutable latitude/longitude pair with value equality. Coordinates are compared through
 * Double.compare, so NaN matches NaN and 0.0 does not match -0.0.
 */
package app.platform;

public final class MapPoint {
    public final double lat;
    public final double lng;

    public MapPoint(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public boolean equals(Object v) {
        if (this == v) return true;
        if (!(v instanceof MapPoint)) return false;
        MapPoint p = (MapPoint) v;
        if (Double.compare(this.lat, p.lat) != 0) return false;
        return Double.compare(this.lng, p.lng) == 0;
    }

    @Override
    public int hashCode() {
        int hash = Double.hashCode(this.lat);
        hash = 31 * hash + Double.hashCode(this.lng);
        return hash;
    }

    @Override
    public String toString() {
        return "MapPoint(lat=" + this.lat + ", lng=" + this.lng + ")";
    }
}
