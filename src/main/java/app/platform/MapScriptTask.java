/*
 * Posted task that carries a string for a map view and acts according to its mode. Mode 0
 * evaluates the string as JavaScript in the owner's WebView. Any other mode sends the string to
 * the channel as a "mapError" call. Both modes do nothing once the owner is disposed.
 */
package app.platform;

import android.webkit.WebView;

public final class MapScriptTask implements Runnable {
    public final int mode;
    public final NeshanMapView owner;
    public final String script;

    public MapScriptTask(NeshanMapView owner, String script, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.script = script;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // Runs the text as JavaScript in the map's WebView.
                WebView webView = owner.webView;
                // The WebView may be gone or the owner disposed between posting and running, so
                // the task returns quietly in either case.
                if (owner.disposed || webView == null) {
                    return;
                }

                try {
                    webView.evaluateJavascript(script, null);
                } catch (Throwable t) {
                    // Failures are reported by owner.detailed: when it is false, onLoadError gets
                    // the exception message, or the class name if there is none; when it is true,
                    // showError gets fixed text.
                    if (!owner.detailed) {
                        String message = t.getMessage();
                        if (message == null) message = t.getClass().getSimpleName();
                        owner.onLoadError("Neshan WebView command failed: " + message);
                    } else {
                        owner.showError("Neshan safe map command failed.");
                    }
                }
                return;
            }
            default: {
                // Reports the text as a map error, cut to at most 500 characters.
                if (!owner.disposed) {
                    int length = script.length();
                    // The text is cut to 500 characters: an 800-character string sends its first
                    // 500, and a 120-character string goes whole.
                    owner.channel.invokeMethod("mapError", script.substring(0, 500 <= length ? 500 : length), null);
                }
                return;
            }
        }
    }
}
