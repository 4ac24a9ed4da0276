package app.platform;

import android.view.MotionEvent;
import android.view.View;

public final class MapTouchConsumer implements View.OnTouchListener {
    // Consumes every touch.
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int mode = NeshanMapView.touchMode;
        // Returns true for every event, whatever touchMode holds, so all touches are consumed.
        return true;
    }
}
