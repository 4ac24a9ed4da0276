/* Stand-in for Google Play services' constants. */
package availability;

public final class Constants {
    public static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    public static final int MIN_PLAY_SERVICES_VERSION = 12451000;
}
