/* Stand-in for the engine's platform-view factory; args are the Dart side's creation params. */
package io.flutter.plugin.platform;

import android.content.Context;

public interface PlatformViewFactory {
    PlatformView create(Context context, int viewId, Object args);
}
