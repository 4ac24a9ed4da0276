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

        NeshanMapView mapView = this.map;
        if (!mapView.detailed) {
            mapView.onLoadError(message);
            return;
        }

        mapView.showError(message);
    }

    @JavascriptInterface
    public final void mapReady() {
        NeshanMapView mapView = this.map;
        // Only the first call for a page marks it ready and posts mapReady; later calls skip it.
        if (!mapView.disposed && !mapView.ready) {
            mapView.ready = true;
            mapView.mainHandler.post(new MapReadyTask(mapView, 1));
        }

        // Runs on every call, even when disposed or already ready.
        mapView.flushPending();
    }

    @JavascriptInterface
    public final void mapTap(double lat, double lng) {
        NeshanMapView mapView = this.map;
        if (mapView.disposed) {
            return;
        }
        mapView.mainHandler.post(new MapTapTask(mapView, lat, lng));
    }
}
