/*
 * Carries one progress map to the activity's channel when it is posted to the UI thread.
 */
package progress;

import com.daltelor.customer_app.MainActivity;

import java.util.Map;

/** Sends one update-progress map to the Dart side; run on the UI thread. */
public final class ProgressRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Map map;

    public ProgressRunnable(int mode, MainActivity activity, Map map) {
        this.mode = mode;
        this.activity = activity;
        this.map = map;
    }

    @Override
    public void run() {
        // Without a channel the update is dropped, not queued.
        if (activity.channel != null) {
            activity.channel.success(map);
        }
    }
}
