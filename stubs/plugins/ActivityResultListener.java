/* Stand-in for the engine's activity-result listener; true when it handled the result. */
package plugins;

import android.content.Intent;

public interface ActivityResultListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
