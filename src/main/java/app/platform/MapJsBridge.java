package app.platform;

import android.webkit.JavascriptInterface;
import text.TextCleaner;

/**
 * JavaScript calls these methods off the main thread; mapReady and mapTap post their channel work
 * to mainHandler.
 */
public final class MapJsBridge {
    public final NeshanMapView map;

    public MapJsBridge(NeshanMapView map) {
        this.map = map;
    }

    @JavascriptInterface
    public final void mapError(String rawMessage) {
        String trimmed;
        if (rawMessage != null) {
            trimmed = TextCleaner.trim(rawMessage).toString();
        } else {
            trimmed = null;
        }

        // Null or blank input falls back to the default message below.
        if (trimmed == null) {
            trimmed = "";
        }

        String message = trimmed;
        if (message.length() == 0) {
            message = "Neshan map failed to initialize.";
        }

        if (!map.detailed) {
            map.onLoadError(message);
            return;
        }

        map.showError(message);
    }

    @JavascriptInterface
    public final void mapReady() {
        // Only the first call for a page marks it ready and posts mapReady; later calls skip it.
        if (!map.disposed && !map.ready) {
            map.ready = true;
            map.mainHandler.post(new MapReadyTask(map, 1));
        }

        // Runs on every call, even when disposed or already ready.
        map.flushPending();
    }

    @JavascriptInterface
    public final void mapTap(double lat, double lng) {
        if (map.disposed) {
            return;
        }
        map.mainHandler.post(new MapTapTask(map, lat, lng));
    }
}
