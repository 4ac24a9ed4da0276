/* Stand-in for Google Play services' availability check, answered from the device's installed packages. */
package availability;

import android.content.Context;
import android.content.pm.PackageManager;

public final class ApiAvailability {
    public static final ApiAvailability instance = new ApiAvailability();

    /** 0 when Play services of at least minVersion are installed, 1 when missing, 2 when older. */
    public int checkAvailability(Context context, int minVersion) {
        try {
            long version = context.getPackageManager().getPackageInfo(Constants.PLAY_SERVICES_PACKAGE, 0).getLongVersionCode();
            // Unlike the check in Play services, this never reports disabled (3) or invalid (9)
            // installs.
            return version >= minVersion ? 0 : 2;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
