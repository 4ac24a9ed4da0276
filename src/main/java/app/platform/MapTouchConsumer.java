/*
 * Touch listener that returns true for every event, so each touch counts as handled and the view's
 * own touch handling never sees it.
 */
package app.platform;

import android.view.MotionEvent;
import android.view.View;

public final class MapTouchConsumer implements View.OnTouchListener {
    // Consumes every touch.
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return true;
    }
}
