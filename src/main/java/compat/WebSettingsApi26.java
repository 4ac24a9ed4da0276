/*
 * Switches Safe Browsing off in a WebView's settings, a call that needs API 26.
 */
package compat;

import android.webkit.WebSettings;

public final class WebSettingsApi26 {

    public static void configure(WebSettings settings) {
        settings.setSafeBrowsingEnabled(false);
    }
}
