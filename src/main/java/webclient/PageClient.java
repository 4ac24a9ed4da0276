/*
 * Forwards WebView failures to NeshanMapView.onLoadError with a text that says which failure
 * happened.
 */
package webclient;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.platform.NeshanMapView;

/** The map WebView's client: a failed page or a lost renderer takes the map's load-error path. */
public final class PageClient extends WebViewClient {
    public final int mode;
    public final NeshanMapView view;

    public PageClient(int mode, NeshanMapView view) {
        this.mode = mode;
        this.view = view;
    }

    /** Only main-frame load errors reach this form of the callback. */
    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        view.onLoadError("Neshan map page failed to load: " + description);
    }

    @Override
    public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        view.onLoadError("Neshan map renderer is gone.");
        // Returning true tells the system the app handled the lost renderer, so the app process is
        // not killed; this WebView can no longer be used afterwards.
        return true;
    }
}
