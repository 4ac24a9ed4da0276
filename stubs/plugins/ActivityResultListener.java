package plugins;

import android.content.Intent;

/** Stand-in for the engine's activity-result listener; true when it handled the result. */
public interface ActivityResultListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
