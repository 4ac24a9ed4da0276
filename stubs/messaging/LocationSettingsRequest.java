/* Stand-in for Google Play services' location settings request: continuous, high-accuracy updates. */
package messaging;

public final class LocationSettingsRequest {
}
