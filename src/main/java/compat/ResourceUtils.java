/*
 * Permission helpers for this process: checkPermission answers PERMISSION_GRANTED or
 * PERMISSION_DENIED for the current pid and uid, and the answer to a request arrives in the
 * activity's onRequestPermissionsResult under requestCode.
 */
package compat;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public final class ResourceUtils {

    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
