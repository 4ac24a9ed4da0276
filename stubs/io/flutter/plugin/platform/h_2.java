package io.flutter.plugin.platform;

import android.view.View;

/** Stand-in for the engine's platform view: the view it shows, and its end. */
public interface h_2 {
    View getView();

    void dispose();
}
