package messaging;

/** Stand-in for Google Play services' location settings request: continuous, high-accuracy updates. */
public final class LocationSettingsRequest {
}
