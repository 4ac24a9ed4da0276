/* Stand-in for the engine's platform view: the view it shows, and its end. */
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
