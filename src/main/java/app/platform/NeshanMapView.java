/*
 * Hosts a Neshan web map inside an Android WebView as a Flutter platform view, controlled over a
 * method channel that belongs to this one view. The constructor reads the creation parameters and
 * inlines a car image, then builds a WebView and loads one of two inline pages: a Mapbox GL page,
 * or a software-rendered Leaflet page when safeMode is set. Channel calls update Java-side fields
 * and fill single-slot pending commands. Once ready is true, flushPending turns those commands
 * into JavaScript calls on window.TaxiShikNeshanAndroid. The page calls back through the
 * TaxiShikAndroidBridge interface, and dispose tears everything down and rejects later calls.
 */
package app.platform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import call.MethodCall;
import channel.CallChannel;
import channel.MethodCallHandler;
import channel.Messenger;
import compat.WebSettingsApi26;
import result.MethodResult;
import text.TextCleaner;
import webclient.PageClient;

/**
 * Each instance owns one container and one channel, and holds at most one attached WebView,
 * because recreateWebView removes and destroys the previous WebView before it builds the next.
 */
public final class NeshanMapView implements io.flutter.plugin.platform.PlatformView, MethodCallHandler {
    /**
     * The RGB values equal the #f3efe6 background in both pages' CSS, so the container and the
     * WebView show the same colour before map tiles draw.
     */
    public static final int BACKGROUND_COLOR = Color.rgb(243, 239, 230);

    public final FrameLayout container;
    public final CallChannel channel;
    public final Handler mainHandler;
    /**
     * Never empty after construction: a missing key, or one that is empty after TextCleaner.trim,
     * is replaced by a fixed non-empty literal.
     */
    public final String mapKey;
    /**
     * Fixed at creation. createWebView and both page templates read it only when they are built,
     * so changing it needs a new view.
     */
    public final boolean interactiveEnabled;
    /**
     * Holds a base64 PNG data URI, or the empty string when the asset could not be read; both
     * pages then draw a text glyph instead of the image.
     */
    public final String routeCarImage;
    /**
     * The WebView currently attached to container. It is cleared before a WebView is destroyed, so
     * loadHtml's identity check rejects any stale target.
     */
    public @Nullable WebView webView;
    public boolean disposed;
    /**
     * Gates both flushPending and runScript. recreateWebView clears it, so commands wait in the
     * pending fields across a page reload.
     */
    public boolean ready;
    public boolean loading;
    // True while the Leaflet page (software rendered) is shown instead of the Mapbox GL page.
    public boolean safeMode;
    /**
     * This class only ever sets it to true, so the first-error path in onLoadError runs at most
     * once per view.
     */
    public boolean errorReported;
    /**
     * The last camera accepted from the channel. It is baked into the next page load, so a
     * recreated page opens where the last setCamera left it.
     */
    public double centerLat;
    public double centerLng;
    public double zoom;
    /**
     * These three always hold the latest requested style flags, so the next generated page starts
     * with them even if a queued command is never flushed.
     */
    public boolean detailed;
    public boolean traffic;
    public boolean poi;

    /**
     * These work as single-slot queues: a newer call overwrites an older command that has not been
     * flushed, so only the latest camera, bounds, style and scene reach the page.
     */
    public @Nullable CameraCommand pendingCamera;
    public @Nullable BoundsCommand pendingBounds;
    public @Nullable StyleCommand pendingVisualStyle;
    /**
     * Stored as the raw channel map and converted to JSON only when flushed.
     */
    public @Nullable Map<?, ?> pendingScene;

    public NeshanMapView(
            @NonNull Context context,
            int id,
            @NonNull Messenger messenger,
            @NonNull Map<?, ?> creationParams
    ) {
        // Bound to the main looper. Every script, error and ready task is posted here, so those
        // tasks run on the UI thread in the order they were posted.
        mainHandler = new Handler(Looper.getMainLooper());
        container = new FrameLayout(context);
        // The channel name includes the platform view id, so each map instance listens on its own
        // channel.
        channel = new CallChannel(
                messenger,
                "daltelor.customer/neshan-map/" + id,
                1
        );
        // Any boxed Number is accepted; a missing or non-numeric value uses the fallback. For
        // example, an Integer zoom of 15 becomes 15.0.
        centerLat = readDouble(creationParams, "lat", 35.7219);
        centerLng = readDouble(creationParams, "lng", 51.3347);
        zoom = readDouble(creationParams, "zoom", 13.0);
        detailed = readBoolean(creationParams, "detailed", true);
        // traffic and poi inherit detailed when they are absent: with detailed false and neither
        // flag given, both end up false.
        traffic = readBoolean(creationParams, "traffic", detailed);
        poi = readBoolean(creationParams, "poi", detailed);
        interactiveEnabled = readBoolean(creationParams, "interactive", false);
        // A value that is present but not a String counts as missing.
        final String requestedKey = creationParams.get("mapKey") instanceof String ? (String) creationParams.get("mapKey") : null;
        final String trimmedKey = requestedKey == null ? null : TextCleaner.trim(requestedKey).toString();
        final String nonEmptyKey = trimmedKey == null ? "" : trimmedKey;
        mapKey = nonEmptyKey.length() == 0
                ? "YOUR_NESHAN_WEB_MAP_KEY"
                : nonEmptyKey;
        String carImage = "";
        // Reads the whole marker asset into memory and turns it into a data URI. The pages can
        // then show it without file access, which createWebView turns off.
        try (InputStream carSource = context.getAssets().open("flutter_assets/assets/images/car_marker.png")) {
            // available() is only a size hint, so the buffer starts at no less than 8192 bytes and
            // grows as needed.
            final ByteArrayOutputStream carBuffer = new ByteArrayOutputStream(Math.max(8192, carSource.available()));
            final byte[] chunk = new byte[8192];
            // Copies 8192-byte chunks until read returns -1, so the whole stream is copied
            // whatever available() reported.
            for (int read = carSource.read(chunk); read >= 0; read = carSource.read(chunk)) {
                carBuffer.write(chunk, 0, read);
            }
            byte[] carBytes = carBuffer.toByteArray();
            // NO_WRAP produces one unbroken base64 string, with no line breaks inside the data
            // URI.
            carImage = "data:image/png;base64," + Base64.encodeToString(carBytes, Base64.NO_WRAP);
        } catch (Exception ignored) {
            // Any failure, including a missing asset, leaves the image empty instead of failing
            // construction.
            carImage = "";
        }
        routeCarImage = carImage;
        container.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        container.setBackgroundColor(BACKGROUND_COLOR);
        // Forces a left-to-right layout so a right-to-left app locale cannot mirror the map; both
        // pages also force ltr on their map elements.
        container.setLayoutDirection(ViewGroup.LAYOUT_DIRECTION_LTR);
        // The handler is registered before any WebView exists. Calls that arrive before the page
        // is ready are stored in the pending fields.
        channel.setCallHandler(this);
        if (TextCleaner.isBlank(mapKey)) {
            showError("Neshan web map key is empty.");
        } else {
            recreateWebView(false);
        }
    }

    @Override
    public View getView() {
        return container;
    }

    /**
     * Marks the view disposed first, so every later channel call, script post or reload attempt
     * that checks the flag bails out.
     */
    public void dispose() {
        disposed = true;
        // Stops the channel from delivering further calls to this view.
        channel.setCallHandler(null);
        // Drops every task still queued on the handler, so no posted script or ready task runs
        // against a destroyed WebView.
        mainHandler.removeCallbacksAndMessages(null);
        // webView is nulled before the old instance is destroyed, so any later loadHtml for the
        // old instance fails its target check.
        final WebView webViewToDispose = webView;
        webView = null;
        if (webViewToDispose != null) {
            container.removeView(webViewToDispose);
            disposeWebView(webViewToDispose);
        }
        // Clears any child views still attached to the container.
        container.removeAllViews();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodResult result) {
        // After dispose, every call gets the NESHAN_MAP_DISPOSED error instead of touching
        // destroyed state.
        if (disposed) {
            result.error("NESHAN_MAP_DISPOSED", "Map view is already disposed.", null);
            return;
        }
        switch (call.method) {
            case "setVisualStyle": {
                final Boolean newDetailed = (Boolean) call.argument("detailed");
                // A missing detailed means true, and traffic and poi then follow detailed unless
                // they are given. Example: {detailed:false, poi:true} gives detailed false,
                // traffic false, poi true.
                final boolean nextDetailed = newDetailed == null || newDetailed;
                final Boolean newTraffic = (Boolean) call.argument("traffic");
                final boolean nextTraffic = newTraffic != null ? newTraffic : nextDetailed;
                final Boolean newPoi = (Boolean) call.argument("poi");
                final boolean nextPoi = newPoi != null ? newPoi : nextDetailed;
                detailed = nextDetailed;
                traffic = nextTraffic;
                poi = nextPoi;
                // The command is flushed at once if the page is ready, and otherwise waits until
                // it is; the fields above already hold the values for any reload.
                pendingVisualStyle = new StyleCommand(nextDetailed, nextTraffic, nextPoi);
                flushPending();
                result.success(true);
                break;
            }
            case "setTrafficEnabled": {
                final Boolean newTraffic = (Boolean) call.argument("enabled");
                // A missing value means off. Before ready the loading page still has the old value,
                // so the change is queued as a style command, which the page's ready flushes.
                final boolean nextTraffic = newTraffic != null && newTraffic;
                traffic = nextTraffic;
                // When ready, the script goes straight to the page and bypasses the queue. On the
                // GL page setTraffic rebuilds the map; on the Leaflet page it does nothing.
                if (ready) {
                    runScript("window.TaxiShikNeshanAndroid && window.TaxiShikNeshanAndroid.setTraffic("
                            + nextTraffic + ");");
                } else {
                    // Built from the current detailed and poi fields, so replacing any earlier
                    // queued style command does not undo those two flags.
                    pendingVisualStyle = new StyleCommand(detailed, nextTraffic, poi);
                    flushPending();
                }
                result.success(true);
                break;
            }
            case "setCamera": {
                final Number latValue = (Number) call.argument("lat");
                final Double lat = latValue == null ? null : latValue.doubleValue();
                final Number lngValue = (Number) call.argument("lng");
                final Double lng = lngValue == null ? null : lngValue.doubleValue();
                final Number zoomValue = (Number) call.argument("zoom");
                final Double requestedZoom = zoomValue == null ? null : zoomValue.doubleValue();
                final Number duration = (Number) call.argument("durationSeconds");
                // durationSeconds is optional and defaults to 0, which the GL page treats as an
                // instant jump; flushPending later clamps it to the range 0 to 2.
                final double durationSeconds = duration == null ? 0 : duration.doubleValue();
                // lat, lng and zoom are all required. A partial camera leaves both the fields and
                // the queue unchanged.
                if (lat == null || lng == null || requestedZoom == null) {
                    result.error(
                            "NESHAN_CAMERA_ARGUMENT",
                            "Camera coordinates are incomplete.",
                            null
                    );
                    break;
                }
                // The fields are updated before queuing, so a page rebuilt before the flush still
                // opens at this camera.
                centerLat = lat;
                centerLng = lng;
                zoom = requestedZoom;
                pendingCamera = new CameraCommand(lat, lng, requestedZoom, durationSeconds);
                flushPending();
                result.success(true);
                break;
            }
            case "fitBounds": {
                // Each element is expected to be a map. Entries that lack a numeric lat or lng are
                // skipped instead of failing the whole call.
                final List<?> rawPoints = (List<?>) call.argument("points");
                @SuppressWarnings("unchecked")
                final List<Map<?, ?>> maps = rawPoints == null ? Collections.emptyList() : (List<Map<?, ?>>) rawPoints;
                final List<MapPoint> points = new ArrayList<>();
                for (Map<?, ?> item : maps) {
                    final Object latValue = item.get("lat");
                    final Number lat = latValue instanceof Number ? (Number) latValue : null;
                    final Object lngValue = item.get("lng");
                    final Number lng = lngValue instanceof Number ? (Number) lngValue : null;
                    final MapPoint point = lat == null || lng == null
                            ? null
                            : new MapPoint(lat.doubleValue(), lng.doubleValue());
                    if (point != null) points.add(point);
                }
                // Two usable points must remain after filtering. Example:
                // [{lat:35.7,lng:51.4},{lat:"x",lng:51.5}] keeps only one point, so the call is
                // rejected.
                if (points.size() < 2) {
                    result.error(
                            "NESHAN_BOUNDS_ARGUMENT",
                            "At least two points are required.",
                            null
                    );
                    break;
                }
                // Padding is optional per side. The defaults here (110 top, 48 right, 330 bottom,
                // 48 left) equal the numberOr fallbacks used in both pages.
                final Number top = (Number) call.argument("paddingTop");
                final Number right = (Number) call.argument("paddingRight");
                final Number bottom = (Number) call.argument("paddingBottom");
                final Number left = (Number) call.argument("paddingLeft");
                pendingBounds = new BoundsCommand(
                        points,
                        top == null ? 110 : top.doubleValue(),
                        right == null ? 48 : right.doubleValue(),
                        bottom == null ? 330 : bottom.doubleValue(),
                        left == null ? 48 : left.doubleValue()
                );
                flushPending();
                result.success(true);
                break;
            }
            case "setScene": {
                // The scene map is passed through unchanged. Its keys (origin, destination,
                // routes, drivers, animateRouteCar) are read only by the page script.
                final Map<?, ?> scene = (Map<?, ?>) call.argument("scene");
                if (scene == null) {
                    result.error("NESHAN_SCENE_ARGUMENT", "Map scene is missing.", null);
                    break;
                }
                pendingScene = scene;
                flushPending();
                result.success(true);
                break;
            }
            case "setPoiEnabled": {
                final Boolean requested = (Boolean) call.argument("enabled");
                // Unlike traffic, a missing value here means on. Queued like traffic before ready.
                final boolean nextPoi = requested == null || requested;
                poi = nextPoi;
                if (ready) {
                    runScript("window.TaxiShikNeshanAndroid && window.TaxiShikNeshanAndroid.setPoi("
                            + nextPoi + ");");
                } else {
                    // Keeps the current detailed and traffic flags, so the queued command changes
                    // only poi.
                    pendingVisualStyle = new StyleCommand(detailed, traffic, nextPoi);
                    flushPending();
                }
                result.success(true);
                break;
            }
            // Unknown methods are answered with notImplemented rather than with an error.
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Replaces the current WebView with a new one in normal or safe mode. ready is cleared first,
     * so until the new page reports ready, runScript drops scripts and flushPending leaves
     * commands queued.
     */
    public void recreateWebView(boolean nextSafeMode) {
        // Returns at once after dispose, so nothing can attach a new WebView to a disposed view.
        if (disposed) return;
        final WebView previous = webView;
        ready = false;
        loading = false;
        // safeMode is set before the WebView is built, so createWebView, loadHtml and onLoadError
        // all see the chosen mode.
        safeMode = nextSafeMode;
        try {
            // The old view is removed and destroyed before the new one is built, which keeps at
            // most one WebView attached to the container.
            if (previous != null) {
                container.removeView(previous);
                disposeWebView(previous);
            }
            final WebView next = createWebView(nextSafeMode);
            webView = next;
            container.addView(next, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            // This runs only after webView points at next, which loadHtml's target check requires.
            loadHtml(next, nextSafeMode);
        } catch (Throwable error) {
            // Any Throwable thrown while creating or loading the WebView leaves webView null and
            // shows an error. When the Throwable has no message, its class simple name is used,
            // for example "...could not be created: NullPointerException".
            webView = null;
            final String message = error.getMessage();
            showError("Neshan map view could not be created: "
                    + (message == null ? error.getClass().getSimpleName() : message));
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebView createWebView(boolean useSafeMap) {
        final WebView next = new WebView(container.getContext());
        next.setLayoutDirection(ViewGroup.LAYOUT_DIRECTION_LTR);
        next.setBackgroundColor(BACKGROUND_COLOR);
        next.setVerticalScrollBarEnabled(false);
        next.setHorizontalScrollBarEnabled(false);
        // Hides scrollbars and overscroll effects; both pages size their body to the full view
        // with overflow hidden.
        next.setOverScrollMode(ViewGroup.OVER_SCROLL_NEVER);
        // A non-interactive map takes no clicks or focus and gets a MapTouchConsumer as its touch
        // listener; both pages also turn map gestures off from the same flag.
        next.setClickable(interactiveEnabled);
        next.setFocusable(interactiveEnabled);
        next.setFocusableInTouchMode(interactiveEnabled);
        if (!interactiveEnabled) {
            next.setOnTouchListener(new MapTouchConsumer());
        }

        // Software rendering for the Leaflet page.
        if (useSafeMap) next.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        final WebSettings settings = next.getSettings();
        // JavaScript is required by both inline pages. File and content access are off, which is
        // why the car image is passed in as a data URI.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Appends a suffix to the default user agent instead of replacing it.
        settings.setUserAgentString(settings.getUserAgentString() + " RideApp-Neshan/1.0");
        // WebSettingsApi26 and ChannelHelpers are reached only on Android O (API 26) or newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WebSettingsApi26.configure(settings);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelHelpers.setWebViewRendererPriority(next);
        }
        // Installs a default WebChromeClient, which disposeWebView later sets to null.
        next.setWebChromeClient(new WebChromeClient());
        next.setWebViewClient(new PageClient(1, this));
        // This name must match the one removed in disposeWebView and the
        // window.TaxiShikAndroidBridge object on which the pages call mapReady, mapError and
        // mapTap.
        next.addJavascriptInterface(new MapJsBridge(this), "TaxiShikAndroidBridge");
        return next;
    }

    /**
     * Tears a WebView down in order: remove the bridge, stop loading, swap in an empty
     * WebViewClient so late page events no longer reach this view's PageClient, blank the page,
     * then destroy it. Any Throwable along the way is swallowed.
     */
    public static void disposeWebView(@NonNull WebView target) {
        try {
            target.removeJavascriptInterface("TaxiShikAndroidBridge");
            target.stopLoading();
            target.setWebChromeClient(null);
            target.setWebViewClient(new WebViewClient());
            target.loadUrl("about:blank");
            target.clearHistory();
            target.removeAllViews();
            target.destroy();
        } catch (Throwable ignored) {
            // Cleanup is best-effort.
        }
    }

    /**
     * Fills the template for the chosen mode with the current fields, then loads it into target.
     * mapKey and routeCarImage pass through JSONObject.quote, so they become valid quoted JS
     * strings. Doubles and booleans pass through %s, and Double.toString always prints a decimal
     * point.
     */
    public void loadHtml(@NonNull WebView target, boolean useSafeMap) {
        // Skips loads after dispose, and loads into any WebView that is no longer the current one.
        if (disposed || target != webView) return;
        // Both pages are String.format templates, so every literal percent sign in their CSS and
        // JS is doubled: 100%% prints as 100%, and %%1 prints as %1.
        final String html;
        // The safe-mode page uses Leaflet. Its setVisualStyle, setTraffic and setPoi do nothing
        // and return true, so style toggles change only the Java fields. Markers are divIcons kept
        // in one layer group that is cleared on every scene. Routes are polylines, and fitBounds
        // needs two finite points. create() polls for the SDK every 100 ms for up to 120 tries,
        // about 12 s, then reports an error. It signals ready through whenReady, or through a 1200
        // ms timer when whenReady is missing.
        if (useSafeMap) {
            // In both pages the route car follows the primary route: the first route whose primary
            // is not false, else the first route. Each frame adds .0026 to progress mod 1, about
            // 385 frames per loop. With n points, progress p gives index floor(p*(n-1)), clamped
            // to n-2. For n=5 and p=.9, scaled is 3.6, so index is 3 and mix is .6. The icon turns
            // to the segment's screen angle minus 90 degrees. A signature (count plus sampled
            // points) keeps progress when the same route is resent.
            html = String.format("""
                <!doctype html>
                <html lang="fa" dir="ltr">
                <head>
                  <meta charset="utf-8">
                  <meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
                  <link rel="stylesheet" href="https://static.neshan.org/sdk/leaflet/v1.9.4/neshan-sdk/v1.0.8/index.css">
                  <style>
                    html,body,#map{width:100%%;height:100%%;margin:0;overflow:hidden;background:#f3efe6;touch-action:none;direction:ltr!important}
                    .leaflet-container,.leaflet-map-pane,.leaflet-marker-pane{direction:ltr!important}
                    .leaflet-control-container{display:none!important}
                    .ts-leaflet-marker{position:relative;display:flex;align-items:flex-end;justify-content:center;width:42px;height:58px;font-family:Arial,sans-serif;font-weight:900;pointer-events:none;white-space:nowrap;direction:ltr!important}
                    .ts-origin,.ts-destination{background:transparent;border:0;box-shadow:none;border-radius:0;padding:0}
                    .ts-pin-wrap{position:relative;width:42px;height:58px}
                    .ts-pin-label{position:absolute;left:50%%;bottom:40px;transform:translateX(-50%%);padding:2px 8px;border-radius:999px;background:#fff;color:#24303b;font-size:11px;line-height:1.25;box-shadow:0 4px 12px rgba(0,0,0,.16);direction:rtl;text-align:center;unicode-bidi:plaintext}
                    .ts-pin-pulse{position:absolute;left:50%%;bottom:4px;width:26px;height:26px;border-radius:999px;transform:translateX(-50%%);opacity:.16;animation:tsPinPulse 1.55s ease-out infinite}
                    .ts-pin-body{position:absolute;left:50%%;bottom:6px;width:28px;height:28px;transform:translateX(-50%%) rotate(-45deg);border-radius:50%% 50%% 50%% 0;box-shadow:0 5px 13px rgba(0,0,0,.22)}
                    .ts-pin-inner{position:absolute;inset:7px;border-radius:999px;background:#fff;transform:rotate(45deg)}
                    .ts-origin .ts-pin-body{background:#0f9d58}.ts-origin .ts-pin-pulse{background:#0f9d58}
                    .ts-destination .ts-pin-body{background:#d93838}.ts-destination .ts-pin-pulse{background:#d93838}
                    @keyframes tsPinPulse{0%%{transform:translateX(-50%%) scale(.7);opacity:.28}70%%{transform:translateX(-50%%) scale(1.45);opacity:0}100%%{transform:translateX(-50%%) scale(1.45);opacity:0}}
                    .ts-driver,.ts-routecar{background:transparent;border:0;box-shadow:none;border-radius:0;padding:0;width:48px;height:48px}
                    .ts-route-car-icon{display:block;width:48px;height:48px;object-fit:contain;transform-origin:center;transition:transform .12s linear;filter:drop-shadow(0 5px 5px rgba(0,0,0,.3))}
                  </style>
                </head>
                <body>
                <div id="map"></div>
                <script src="https://static.neshan.org/sdk/leaflet/v1.9.4/neshan-sdk/v1.0.8/index.js"></script>
                <script>
                (function(){
                  'use strict';
                  var map=null,overlayGroup=null,routeCarMarker=null,pendingFit=null;
                  var routeCarFrame=0,routeCarProgress=0,routeCarSignature='',routeCarPoints=[];
                  var scene={origin:null,destination:null,routes:[],drivers:[]};
                  var routeCarImage=%s;
                  var state={key:%s,lat:%s,lng:%s,zoom:%s,interactive:%s};
                  var tries=0;
                  function numberOr(value,fallback){var n=Number(value);return Number.isFinite(n)?n:fallback;}
                  function bridgeReady(){try{if(window.TaxiShikAndroidBridge)window.TaxiShikAndroidBridge.mapReady();}catch(e){}}
                  function bridgeError(message){try{if(window.TaxiShikAndroidBridge)window.TaxiShikAndroidBridge.mapError(String(message||'Neshan safe map error'));}catch(e){}}
                  function bridgeTap(lat,lng){try{if(window.TaxiShikAndroidBridge)window.TaxiShikAndroidBridge.mapTap(Number(lat),Number(lng));}catch(e){}}
                  function icon(kind){
                    var cls=kind==='origin'?'ts-origin':(kind==='destination'?'ts-destination':(kind==='routecar'?'ts-routecar':'ts-driver'));
                    var routeCarHtml=routeCarImage?'<img class="ts-route-car-icon" alt="" src="'+routeCarImage+'">':'<span class="ts-route-car-icon">🚕</span>';
                    var text=kind==='origin'?'مبدا':(kind==='destination'?'مقصد':routeCarHtml);
                    var html=(kind==='routecar'||kind==='driver')
                      ? '<div class="ts-leaflet-marker '+cls+'">'+text+'</div>'
                      : '<div class="ts-leaflet-marker '+cls+'"><div class="ts-pin-wrap"><div class="ts-pin-label">'+text+'</div><div class="ts-pin-pulse"></div><div class="ts-pin-body"><div class="ts-pin-inner"></div></div></div></div>';
                    var size=(kind==='routecar'||kind==='driver')?[48,48]:[42,58];
                    var anchor=(kind==='routecar'||kind==='driver')?[size[0]/2,size[1]/2]:[size[0]/2,size[1]];
                    return window.L.divIcon({className:'',html:html,iconSize:size,iconAnchor:anchor});
                  }
                  function addMarker(kind,p){if(!overlayGroup||!p)return;var lat=Number(p.lat),lng=Number(p.lng);if(!Number.isFinite(lat)||!Number.isFinite(lng))return;window.L.marker([lat,lng],{icon:icon(kind),interactive:false}).addTo(overlayGroup);}
                  function primaryRoutePoints(){var routes=scene.routes||[];if(!routes.length)return [];var route=routes.filter(function(r){return r&&r.primary!==false;})[0]||routes[0];return (route.points||[]).map(function(p){return [Number(p.lat),Number(p.lng)];}).filter(function(p){return Number.isFinite(p[0])&&Number.isFinite(p[1]);});}
                  function routePointsSignature(points){if(!points.length)return '';var sample=[],step=Math.max(1,Math.floor(points.length/12));for(var i=0;i<points.length;i+=step)sample.push(points[i][0].toFixed(5)+','+points[i][1].toFixed(5));var last=points[points.length-1];sample.push(last[0].toFixed(5)+','+last[1].toFixed(5));return points.length+'|'+sample.join('|');}
                  function removeRouteCar(){if(routeCarFrame){try{cancelAnimationFrame(routeCarFrame);}catch(e){}routeCarFrame=0;}if(routeCarMarker){try{routeCarMarker.remove();}catch(e){}routeCarMarker=null;}routeCarPoints=[];routeCarSignature='';routeCarProgress=0;}
                  function routeCarStep(){if(!map||!routeCarMarker||routeCarPoints.length<2){routeCarFrame=0;return;}routeCarProgress=(routeCarProgress+.0026)%%1;var scaled=routeCarProgress*(routeCarPoints.length-1),index=Math.min(routeCarPoints.length-2,Math.floor(scaled)),mix=scaled-index,a=routeCarPoints[index],b=routeCarPoints[index+1],lat=a[0]+(b[0]-a[0])*mix,lng=a[1]+(b[1]-a[1])*mix;try{routeCarMarker.setLatLng([lat,lng]);var el=routeCarMarker.getElement();var car=el&&el.querySelector('.ts-route-car-icon');if(car){var pa=map.latLngToLayerPoint([a[0],a[1]]),pb=map.latLngToLayerPoint([b[0],b[1]]),screenAngle=Math.atan2(pb.y-pa.y,pb.x-pa.x)*180/Math.PI;car.style.transform='rotate('+(screenAngle-90)+'deg)';}}catch(e){}routeCarFrame=requestAnimationFrame(routeCarStep);}
                  function syncRouteCar(){if(!map)return;if(scene.animateRouteCar===false){removeRouteCar();return;}var points=primaryRoutePoints();if(points.length<2){removeRouteCar();return;}var signature=routePointsSignature(points);if(signature!==routeCarSignature){routeCarSignature=signature;routeCarPoints=points;routeCarProgress=0;}if(!routeCarMarker){try{routeCarMarker=window.L.marker(routeCarPoints[0],{icon:icon('routecar'),interactive:false,zIndexOffset:1200}).addTo(map);}catch(e){routeCarMarker=null;return;}}if(!routeCarFrame)routeCarFrame=requestAnimationFrame(routeCarStep);}
                  function applyScene(){
                    if(!map)return;
                    if(overlayGroup){try{overlayGroup.clearLayers();}catch(e){}}
                    else overlayGroup=window.L.layerGroup().addTo(map);
                    addMarker('origin',scene.origin);addMarker('destination',scene.destination);(scene.drivers||[]).forEach(function(d){addMarker('driver',d);});
                    (scene.routes||[]).forEach(function(route){var points=(route.points||[]).map(function(p){return [Number(p.lat),Number(p.lng)];}).filter(function(p){return Number.isFinite(p[0])&&Number.isFinite(p[1]);});if(points.length>1)window.L.polyline(points,{color:route.primary===false?'#7b8da8':'#35b779',weight:route.primary===false?3:6,opacity:route.primary===false?.48:.92}).addTo(overlayGroup);});
                    syncRouteCar();
                  }
                  function applyPendingFit(){if(!map||!pendingFit)return false;var request=pendingFit;pendingFit=null;var latlngs=(request.points||[]).map(function(p){return [Number(p.lat),Number(p.lng)];}).filter(function(p){return Number.isFinite(p[0])&&Number.isFinite(p[1]);});if(latlngs.length<2)return false;try{map.fitBounds(latlngs,{paddingTopLeft:[numberOr(request.left,48),numberOr(request.top,110)],paddingBottomRight:[numberOr(request.right,48),numberOr(request.bottom,330)],maxZoom:16,animate:false});return true;}catch(e){return false;}}
                  function create(){
                    if(!window.L||!window.L.Map){tries++;if(tries<120){setTimeout(create,100);return;}bridgeError('Neshan Leaflet SDK did not load.');return;}
                    try{
                      removeRouteCar();
                      map=new window.L.Map('map',{key:state.key,maptype:'dreamy',center:[state.lat,state.lng],zoom:state.zoom,zoomControl:false,attributionControl:false,dragging:state.interactive,scrollWheelZoom:state.interactive,doubleClickZoom:state.interactive,boxZoom:false,keyboard:false,touchZoom:state.interactive});
                      if(state.interactive)map.on('click',function(e){if(e&&e.latlng)bridgeTap(e.latlng.lat,e.latlng.lng);});
                      if(map.whenReady)map.whenReady(function(){applyScene();applyPendingFit();bridgeReady();});else setTimeout(function(){applyScene();applyPendingFit();bridgeReady();},1200);
                    }catch(e){bridgeError(e&&e.message?e.message:e);}
                  }
                  window.TaxiShikNeshanAndroid={
                    setCamera:function(lat,lng,zoom){state.lat=numberOr(lat,state.lat);state.lng=numberOr(lng,state.lng);state.zoom=numberOr(zoom,state.zoom);if(!map)return false;try{map.setView([state.lat,state.lng],state.zoom,{animate:false});return true;}catch(e){return false;}},
                    fitBounds:function(points,top,right,bottom,left){pendingFit={points:points||[],top:top,right:right,bottom:bottom,left:left};return applyPendingFit();},
                    setScene:function(nextScene){scene=nextScene||{origin:null,destination:null,routes:[],drivers:[]};applyScene();return true;},
                    setVisualStyle:function(){return true;},setTraffic:function(){return true;},setPoi:function(){return true;}
                  };
                  create();
                })();
                </script>
                </body>
                </html>""",
                    JSONObject.quote(routeCarImage),
                    JSONObject.quote(mapKey),
                    centerLat,
                    centerLng,
                    zoom,
                    interactiveEnabled
            );
        } else {
            // The normal page uses Neshan's Mapbox GL build with [lng,lat] ordering. The map type
            // is vector when detailed is true and raster otherwise. Traffic and POI show only when
            // detailed is also true. setVisualStyle, setTraffic and setPoi each rebuild the map
            // through create(). Ready fires once, on the first of load, idle or a 5 s timer. idle
            // also reapplies the route, because applyRoute bails until the style has loaded.
            // fitBounds fits the min/max box of finite points. setCamera eases when duration is
            // positive, else jumps.
            html = String.format("""
                <!doctype html>
                <html lang="fa" dir="ltr">
                <head>
                  <meta charset="utf-8">
                  <meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
                  <link rel="stylesheet" href="https://static.neshan.org/sdk/mapboxgl/v1.13.2/neshan-sdk/v1.1.5/index.css">
                  <style>
                    html,body,#map{width:100%%;height:100%%;margin:0;overflow:hidden;background:#f3efe6;touch-action:none;direction:ltr!important}
                    .mapboxgl-map,.mapboxgl-canvas-container,.mapboxgl-canvas,.mapboxgl-marker{direction:ltr!important}
                    .mapboxgl-map,.mapboxgl-canvas{width:100%%!important;height:100%%!important}
                    .mapboxgl-control-container{display:none!important}
                    .ts-marker{position:absolute!important;top:0;left:0;margin:0;display:flex;align-items:flex-end;justify-content:center;width:42px;height:58px;box-sizing:border-box;font-family:Arial,sans-serif;font-weight:900;user-select:none;pointer-events:none;direction:ltr!important}
                    .ts-marker-origin,.ts-marker-destination{background:transparent;border:0;box-shadow:none}
                    .ts-pin-wrap{position:relative;width:42px;height:58px}
                    .ts-pin-label{position:absolute;left:50%%;bottom:40px;transform:translateX(-50%%);padding:2px 8px;border-radius:999px;background:#fff;color:#24303b;font-size:11px;line-height:1.25;white-space:nowrap;box-shadow:0 4px 12px rgba(0,0,0,.16);direction:rtl;text-align:center;unicode-bidi:plaintext}
                    .ts-pin-pulse{position:absolute;left:50%%;bottom:4px;width:26px;height:26px;border-radius:999px;transform:translateX(-50%%);opacity:.16;animation:tsPinPulse 1.55s ease-out infinite}
                    .ts-pin-body{position:absolute;left:50%%;bottom:6px;width:28px;height:28px;transform:translateX(-50%%) rotate(-45deg);border-radius:50%% 50%% 50%% 0;box-shadow:0 5px 13px rgba(0,0,0,.22)}
                    .ts-pin-inner{position:absolute;inset:7px;border-radius:999px;background:#fff;transform:rotate(45deg)}
                    .ts-marker-origin .ts-pin-body{background:#0f9d58}.ts-marker-origin .ts-pin-pulse{background:#0f9d58}
                    .ts-marker-destination .ts-pin-body{background:#d93838}.ts-marker-destination .ts-pin-pulse{background:#d93838}
                    @keyframes tsPinPulse{0%%{transform:translateX(-50%%) scale(.7);opacity:.28}70%%{transform:translateX(-50%%) scale(1.45);opacity:0}100%%{transform:translateX(-50%%) scale(1.45);opacity:0}}
                    .ts-marker-driver,.ts-marker-routecar{width:48px;height:48px;border:0;background:transparent;box-shadow:none}
                    .ts-route-car-icon{display:block;width:48px;height:48px;object-fit:contain;transform-origin:center;transition:transform .12s linear;filter:drop-shadow(0 5px 5px rgba(0,0,0,.3))}
                  </style>
                </head>
                <body>
                <div id="map"></div>
                <script src="https://static.neshan.org/sdk/mapboxgl/v1.13.2/neshan-sdk/v1.1.5/index.js"></script>
                <script>
                (function(){
                  'use strict';
                  var map=null;
                  var markers=[];
                  var routeCarMarker=null;
                  var routeCarFrame=0;
                  var routeCarProgress=0;
                  var routeCarSignature='';
                  var routeCarPoints=[];
                  var pendingFit=null;
                  var scene={origin:null,destination:null,routes:[],drivers:[]};
                  var routeCarImage=%s;
                  var state={
                    key:%s,
                    lat:%s,
                    lng:%s,
                    zoom:%s,
                    detailed:%s,
                    traffic:%s,
                    poi:%s,
                    interactive:%s
                  };
                  var tries=0;
                  var ROUTE_SOURCE='taxishik-route-source';
                  var ROUTE_LAYER='taxishik-route-layer';
                  function numberOr(value,fallback){var n=Number(value);return Number.isFinite(n)?n:fallback;}
                  function bridgeReady(){try{if(window.TaxiShikAndroidBridge)window.TaxiShikAndroidBridge.mapReady();}catch(e){}}
                  function bridgeError(message){try{if(window.TaxiShikAndroidBridge)window.TaxiShikAndroidBridge.mapError(String(message||'Neshan map error'));}catch(e){}}
                  function bridgeTap(lat,lng){try{if(window.TaxiShikAndroidBridge)window.TaxiShikAndroidBridge.mapTap(Number(lat),Number(lng));}catch(e){}}
                  function mapType(){var types=window.nmp_mapboxgl.Map.mapTypes;return state.detailed?types.neshanVector:types.neshanRaster;}
                  function clearMarkers(){markers.forEach(function(marker){try{marker.remove();}catch(e){}});markers=[];}
                  function removeRouteCar(){
                    if(routeCarFrame){try{cancelAnimationFrame(routeCarFrame);}catch(e){}routeCarFrame=0;}
                    if(routeCarMarker){try{routeCarMarker.remove();}catch(e){}routeCarMarker=null;}
                    routeCarPoints=[];routeCarSignature='';routeCarProgress=0;
                  }
                  function markerElement(kind){
                    var el=document.createElement('div');el.className='ts-marker ts-marker-'+kind;
                    if(kind==='routecar'||kind==='driver'){
                      el.innerHTML=routeCarImage?'<img class="ts-route-car-icon" alt="" src="'+routeCarImage+'">':'<span class="ts-route-car-icon">🚕</span>';
                      return el;
                    }
                    var label=kind==='origin'?'مبدا':'مقصد';
                    el.innerHTML='<div class="ts-pin-wrap"><div class="ts-pin-label">'+label+'</div><div class="ts-pin-pulse"></div><div class="ts-pin-body"><div class="ts-pin-inner"></div></div></div>';
                    return el;
                  }
                  function addMarker(kind,point){
                    if(!map||!point)return;
                    var lat=Number(point.lat),lng=Number(point.lng);if(!Number.isFinite(lat)||!Number.isFinite(lng))return;
                    var anchor=(kind==='origin'||kind==='destination')?'bottom':'center';
                    try{markers.push(new window.nmp_mapboxgl.Marker({element:markerElement(kind),anchor:anchor}).setLngLat([lng,lat]).addTo(map));}catch(e){}
                  }
                  function primaryRouteCoords(){
                    var routes=scene.routes||[];if(!routes.length)return [];
                    var route=routes.filter(function(r){return r&&r.primary!==false;})[0]||routes[0];
                    return (route.points||[]).map(function(p){return [Number(p.lng),Number(p.lat)];}).filter(function(p){return Number.isFinite(p[0])&&Number.isFinite(p[1]);});
                  }
                  function routeCoordsSignature(points){
                    if(!points.length)return '';
                    var sample=[];var step=Math.max(1,Math.floor(points.length/12));
                    for(var i=0;i<points.length;i+=step)sample.push(points[i][0].toFixed(5)+','+points[i][1].toFixed(5));
                    var last=points[points.length-1];sample.push(last[0].toFixed(5)+','+last[1].toFixed(5));
                    return points.length+'|'+sample.join('|');
                  }
                  function routeCarStep(){
                    if(!map||!routeCarMarker||routeCarPoints.length<2){routeCarFrame=0;return;}
                    routeCarProgress=(routeCarProgress+.0026)%%1;
                    var scaled=routeCarProgress*(routeCarPoints.length-1);
                    var index=Math.min(routeCarPoints.length-2,Math.floor(scaled));
                    var mix=scaled-index;
                    var a=routeCarPoints[index],b=routeCarPoints[index+1];
                    var lng=a[0]+(b[0]-a[0])*mix,lat=a[1]+(b[1]-a[1])*mix;
                    try{
                      routeCarMarker.setLngLat([lng,lat]);
                      var icon=routeCarMarker.getElement().querySelector('.ts-route-car-icon');
                      if(icon){
                        var pa=map.project({lng:a[0],lat:a[1]}),pb=map.project({lng:b[0],lat:b[1]});
                        var screenAngle=Math.atan2(pb.y-pa.y,pb.x-pa.x)*180/Math.PI;
                        icon.style.transform='rotate('+(screenAngle-90)+'deg)';
                      }
                    }catch(e){}
                    routeCarFrame=requestAnimationFrame(routeCarStep);
                  }
                  function syncRouteCar(){
                    if(!map)return;
                    if(scene.animateRouteCar===false){removeRouteCar();return;}
                    var points=primaryRouteCoords();
                    if(points.length<2){removeRouteCar();return;}
                    var signature=routeCoordsSignature(points);
                    if(signature!==routeCarSignature){routeCarSignature=signature;routeCarPoints=points;routeCarProgress=0;}
                    if(!routeCarMarker){
                      try{routeCarMarker=new window.nmp_mapboxgl.Marker({element:markerElement('routecar'),anchor:'center'}).setLngLat(routeCarPoints[0]).addTo(map);}catch(e){routeCarMarker=null;return;}
                    }
                    if(!routeCarFrame)routeCarFrame=requestAnimationFrame(routeCarStep);
                  }
                  function routeGeoJson(){
                    var features=[];
                    (scene.routes||[]).forEach(function(route,index){
                      var coords=(route.points||[]).map(function(p){return [Number(p.lng),Number(p.lat)];}).filter(function(p){return Number.isFinite(p[0])&&Number.isFinite(p[1]);});
                      if(coords.length>1)features.push({type:'Feature',properties:{primary:route.primary!==false,index:index},geometry:{type:'LineString',coordinates:coords}});
                    });
                    return {type:'FeatureCollection',features:features};
                  }
                  function applyRoute(){
                    if(!map||!map.isStyleLoaded||!map.isStyleLoaded())return;
                    var data=routeGeoJson();
                    try{
                      var source=map.getSource&&map.getSource(ROUTE_SOURCE);
                      if(source&&source.setData){source.setData(data);return;}
                      map.addSource(ROUTE_SOURCE,{type:'geojson',data:data});
                      map.addLayer({id:ROUTE_LAYER,type:'line',source:ROUTE_SOURCE,layout:{'line-cap':'round','line-join':'round'},paint:{'line-color':['case',['==',['get','primary'],true],'#35b779','#7b8da8'],'line-width':['case',['==',['get','primary'],true],6,3],'line-opacity':['case',['==',['get','primary'],true],.92,.48]}});
                    }catch(e){}
                  }
                  function applyScene(){
                    if(!map)return;
                    clearMarkers();addMarker('origin',scene.origin);addMarker('destination',scene.destination);
                    (scene.drivers||[]).forEach(function(driver){addMarker('driver',driver);});
                    applyRoute();syncRouteCar();
                  }
                  function applyPendingFit(){
                    if(!map||!pendingFit)return false;
                    var request=pendingFit;pendingFit=null;
                    var points=request.points||[],minLat=90,maxLat=-90,minLng=180,maxLng=-180;
                    points.forEach(function(p){var lat=Number(p.lat),lng=Number(p.lng);if(Number.isFinite(lat)&&Number.isFinite(lng)){minLat=Math.min(minLat,lat);maxLat=Math.max(maxLat,lat);minLng=Math.min(minLng,lng);maxLng=Math.max(maxLng,lng);}});
                    if(minLat>maxLat||minLng>maxLng)return false;
                    try{map.fitBounds([[minLng,minLat],[maxLng,maxLat]],{padding:{top:numberOr(request.top,110),right:numberOr(request.right,48),bottom:numberOr(request.bottom,330),left:numberOr(request.left,48)},maxZoom:16,duration:350});return true;}catch(e){return false;}
                  }
                  function create(){
                    if(!window.nmp_mapboxgl||!window.nmp_mapboxgl.Map){tries++;if(tries<120){setTimeout(create,100);return;}bridgeError('Neshan Mapbox SDK did not load.');return;}
                    try{
                      removeRouteCar();if(map){try{map.remove();}catch(_e){}map=null;}clearMarkers();
                      document.getElementById('map').innerHTML='';
                      map=new window.nmp_mapboxgl.Map({
                        mapType:mapType(),container:'map',center:[state.lng,state.lat],zoom:state.zoom,
                        minZoom:9,maxZoom:20,pitch:0,bearing:0,mapKey:state.key,
                        poi:state.detailed&&state.poi,traffic:state.detailed&&state.traffic,
                        interactive:state.interactive,isTouchPlatform:true,attributionControl:false,trackResize:true,
                        dragRotate:false,pitchWithRotate:false,touchPitch:false,
                        mapTypeControllerOptions:{show:false}
                      });
                      if(map.setMaxBounds)map.setMaxBounds([[50.70,35.20],[52.10,36.12]]);
                      var readyOnce=false;
                      function ready(){if(readyOnce)return;readyOnce=true;applyScene();applyPendingFit();bridgeReady();}
                      if(map.on){
                        map.on('load',ready);map.on('idle',function(){applyRoute();ready();});
                        if(state.interactive)map.on('click',function(e){if(e&&e.lngLat)bridgeTap(e.lngLat.lat,e.lngLat.lng);});
                        map.on('error',function(e){var text=(e&&e.error&&e.error.message)||(e&&e.message)||'Neshan map render error';bridgeError(text);});
                      }
                      setTimeout(ready,5000);
                    }catch(e){bridgeError(e&&e.message?e.message:e);}
                  }
                  window.TaxiShikNeshanAndroid={
                    setCamera:function(lat,lng,zoom,durationSeconds){
                      state.lat=numberOr(lat,state.lat);state.lng=numberOr(lng,state.lng);state.zoom=numberOr(zoom,state.zoom);
                      if(!map)return false;
                      var payload={center:[state.lng,state.lat],zoom:state.zoom,bearing:0,pitch:0,duration:Math.max(0,numberOr(durationSeconds,0))*1000};
                      if(payload.duration>0&&map.easeTo)map.easeTo(payload);else if(map.jumpTo)map.jumpTo(payload);return true;
                    },
                    fitBounds:function(points,top,right,bottom,left){pendingFit={points:points||[],top:top,right:right,bottom:bottom,left:left};return applyPendingFit();},
                    setScene:function(nextScene){scene=nextScene||{origin:null,destination:null,routes:[],drivers:[]};applyScene();return true;},
                    setVisualStyle:function(detailed,traffic,poi){state.detailed=!!detailed;state.traffic=!!traffic;state.poi=!!poi;create();return true;},
                    setTraffic:function(enabled){state.traffic=!!enabled;create();return true;},
                    setPoi:function(enabled){state.poi=!!enabled;create();return true;}
                  };
                  create();
                })();
                </script>
                </body>
                </html>""",
                    JSONObject.quote(routeCarImage),
                    JSONObject.quote(mapKey),
                    centerLat,
                    centerLng,
                    zoom,
                    detailed,
                    traffic,
                    poi,
                    interactiveEnabled
            );
        }
        // The base URL supplies the origin of the inline page; the null last argument leaves no
        // history URL.
        target.loadDataWithBaseURL(
                "https://app.example/neshan-android-map/",
                html,
                "text/html",
                "UTF-8",
                null
        );
    }

    /**
     * Sends each pending command that is not null, in a fixed order, and clears each one before
     * sending, so a command is sent at most once. Style goes first because on the GL page it
     * rebuilds the map; the scene, camera and bounds that follow then land on the new map. While
     * not ready this does nothing and leaves every queued command in place.
     */
    public void flushPending() {
        if (disposed || !ready) return;
        if (pendingVisualStyle != null) {
            final StyleCommand command = pendingVisualStyle;
            pendingVisualStyle = null;
            runScript("window.TaxiShikNeshanAndroid && window.TaxiShikNeshanAndroid.setVisualStyle("
                    + command.detailed + ","
                    + command.traffic + ","
                    + command.poi + ");");
        }
        if (pendingScene != null) {
            final Map<?, ?> sceneToApply = pendingScene;
            pendingScene = null;
            // JSONObject converts the channel map, including nested maps and lists, into a literal
            // that is pasted straight into the call.
            final String json = new JSONObject(sceneToApply).toString();
            runScript("window.TaxiShikNeshanAndroid && window.TaxiShikNeshanAndroid.setScene(" + json + ");");
        }
        if (pendingCamera != null) {
            final CameraCommand command = pendingCamera;
            pendingCamera = null;
            // Locale.US keeps a dot as the decimal separator. In a comma-decimal locale, 35.7
            // would print as 35,7 and split into extra JS arguments. The duration is clamped to 0
            // to 2 seconds: 5 becomes 2, and -1 becomes 0.
            runScript(String.format(
                    Locale.US,
                    "window.TaxiShikNeshanAndroid && window.TaxiShikNeshanAndroid.setCamera(%.8f,%.8f,%.3f,%.3f);",
                    command.lat,
                    command.lng,
                    command.zoom,
                    command.durationSeconds < 0 ? 0 : (command.durationSeconds > 2 ? 2 : command.durationSeconds)
            ));
        }
        if (pendingBounds != null) {
            final BoundsCommand command = pendingBounds;
            pendingBounds = null;
            // Builds the point array by hand; StringBuilder appends doubles through
            // Double.toString, which does not depend on locale, e.g. {"lat":35.7,"lng":51.4}.
            final StringBuilder points = new StringBuilder("[");
            for (int i = 0; i < command.points.size(); i++) {
                final MapPoint point = command.points.get(i);
                if (i > 0) points.append(", ");
                points.append("{\"lat\":").append(point.lat).append(",\"lng\":")
                        .append(point.lng)
                        .append('}');
            }
            points.append(']');
            // Padding is written with one decimal, e.g. 110.0; both pages fall back to their own
            // defaults for any padding value that is not finite.
            runScript(String.format(
                    Locale.US,
                    "window.TaxiShikNeshanAndroid && window.TaxiShikNeshanAndroid.fitBounds(%s,%.1f,%.1f,%.1f,%.1f);",
                    points,
                    command.paddingTop,
                    command.paddingRight,
                    command.paddingBottom,
                    command.paddingLeft
            ));
        }
    }

    /**
     * While not ready, scripts are dropped rather than queued; anything that must survive a reload
     * goes through the pending fields instead. Posting to the main handler keeps scripts in order
     * with other posted tasks and lets dispose cancel them.
     */
    public void runScript(@NonNull String script) {
        if (disposed || !ready) return;
        mainHandler.post(new MapScriptTask(this, script, 0));
    }

    /**
     * The first load error outside safe mode shows the message and then posts MapReadyTask. Both
     * posts go to the same handler, so the error task runs first. Later errors, and any error in
     * safe mode, only show the message.
     */
    public void onLoadError(@NonNull String description) {
        if (disposed) return;
        if (!safeMode && !errorReported) {
            errorReported = true;
            showError(description);
            mainHandler.post(new MapReadyTask(this, 0));
            return;
        }
        showError(description);
    }

    /**
     * Posts a MapScriptTask carrying the description to the main handler, so it runs after any
     * earlier posted work; it is ignored after dispose.
     */
    public void showError(@NonNull String description) {
        if (disposed) return;
        mainHandler.post(new MapScriptTask(this, description, 1));
    }

    /**
     * Widens any Number subclass to double. Strings such as "13" are not parsed and give the
     * fallback.
     */
    public static double readDouble(@NonNull Map<?, ?> params, @NonNull String key, double fallback) {
        final Object value = params.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    public static boolean readBoolean(
            @NonNull Map<?, ?> params,
            @NonNull String key,
            boolean fallback
    ) {
        // Only a real Boolean counts; values such as 1 or "true" give the fallback.
        final Object value = params.get(key);
        return value instanceof Boolean ? (Boolean) value : fallback;
    }
}
