/*
 * Maps a checker's integer code to the code and message that Dart receives; only code 3 has a name
 * of its own.
 */
package errors;

/** The error codes that the location checkers report, as the Dart side receives them. */
public final class GeolocatorErrors {

    /**
     * Any other code, for example 0 or 8, gives UNKNOWN_ERROR.
     */
    public static String code(int errorCode) {
        return errorCode == 3 ? "LOCATION_SERVICES_DISABLED" : "UNKNOWN_ERROR";
    }

    public static String message(int errorCode) {
        return errorCode == 3
                ? "The location settings are not satisfied: location services are disabled."
                : "An unknown location error occurred.";
    }
}
