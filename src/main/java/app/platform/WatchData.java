/*
 * Immutable record of five strings (an API address, a mobile number, an auth token, a client trip
 * id and a trip code) and one long start value, with value-based equality and hashing. Every
 * string field must be non-null, because equals and hashCode call methods on each one.
 */
package app.platform;

public final class WatchData {
    public final String apiUrl;
    public final String mobile;
    public final String authToken;
    public final String clientTripId;
    public final String tripCode;
    public final long startedAt;

    public WatchData(String apiUrl, String mobile, String authToken, String clientTripId, String tripCode, long startedAt) {
        this.apiUrl = apiUrl;
        this.mobile = mobile;
        this.authToken = authToken;
        this.clientTripId = clientTripId;
        this.tripCode = tripCode;
        this.startedAt = startedAt;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof WatchData)) return false;
        WatchData watchData = (WatchData) other;
        // Strings are compared by content, field by field in declaration order, and the first
        // mismatch returns false. A null field in this object throws NullPointerException.
        if (!this.apiUrl.equals(watchData.apiUrl)) return false;
        if (!this.mobile.equals(watchData.mobile)) return false;
        if (!this.authToken.equals(watchData.authToken)) return false;
        if (!this.clientTripId.equals(watchData.clientTripId)) return false;
        if (!this.tripCode.equals(watchData.tripCode)) return false;
        // startedAt is compared exactly with ==.
        return this.startedAt == watchData.startedAt;
    }

    @Override
    public int hashCode() {
        int hash = this.apiUrl.hashCode();
        hash = 31 * hash + this.mobile.hashCode();
        hash = 31 * hash + this.authToken.hashCode();
        hash = 31 * hash + this.clientTripId.hashCode();
        hash = 31 * hash + this.tripCode.hashCode();
        // Long.hashCode folds the high 32 bits into the low 32 bits, so startedAt = 1L << 32
        // contributes 1.
        hash = 31 * hash + Long.hashCode(this.startedAt);
        return hash;
    }

    @Override
    public String toString() {
        return "WatchData(" +
                "apiUrl=" + this.apiUrl + ", " +
                "mobile=" + this.mobile + ", " +
                "authToken=" + this.authToken + ", " +
                "clientTripId=" + this.clientTripId + ", " +
                "tripCode=" + this.tripCode + ", " +
                "startedAt=" + this.startedAt + ")";
    }
}
