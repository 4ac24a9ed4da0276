/*
 * Drives the map platform view the way the Dart side does. A create call on the platform_views
 * channel registers view id 3, and commands then travel on that view's own channel. Commands are
 * held until the page's JavaScript interface reports mapReady, and are then evaluated on the
 * WebView in a fixed order. Results are read back from Robolectric's last evaluated script and
 * from the messenger's sent list. Each test starts a fresh activity, so that list starts empty.
 */
package app.platform;

import static com.daltelor.customer_app.Harness.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.daltelor.customer_app.Harness;
import com.daltelor.customer_app.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import call.MethodCall;
import channel.Messenger;

@RunWith(RobolectricTestRunner.class)
public class NeshanMapViewTest {
    /**
     * The trailing 3 matches the id passed in create; a view made with another id answers on
     * another channel.
     */
    static final String CHANNEL = "daltelor.customer/neshan-map/3";

    MainActivity activity;
    Messenger messenger;
    /**
     * Work the view posts to the main thread runs only when a test idles or steps this looper, so
     * tests decide when queued scripts reach the WebView.
     */
    ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before
    public void start() {
        activity = Harness.start();
        messenger = activity.messenger;
    }

    /**
     * Returns whatever activity.views holds under id 3; the cast fails if the create call
     * registered something else.
     */
    NeshanMapView create(Map<String, Object> params) {
        messenger.call("flutter/platform_views", "create",
                args("id", 3, "viewType", "daltelor.customer/neshan-map", "params", params));
        return (NeshanMapView) activity.views.get(3);
    }

    MapJsBridge bridge(NeshanMapView view) {
        // Fetches the object registered on the WebView under the bridge name, so tests can fire
        // page callbacks such as mapReady and mapTap directly.
        return (MapJsBridge) shadowOf(view.webView).getJavascriptInterface("TaxiShikAndroidBridge");
    }

    Object call(String method, Map<String, Object> arguments) {
        Messenger.Reply reply = messenger.call(CHANNEL, method, arguments);
        // Folds a refusal into its error code so one assertion covers both outcomes: success
        // yields the reply value, a refusal yields a code such as NESHAN_CAMERA_ARGUMENT.
        return reply.errorCode != null ? reply.errorCode : reply.value;
    }

    @Test
    public void commandsWaitForThePageAndFlushInOrderWhenItIsReady() {
        // The mapKey parameter is trimmed: " key " is stored as "key".
        NeshanMapView view = create(args("mapKey", " key ", "lat", 35.7, "lng", 51.4));
        assertSame(view.container, activity.content.getChildAt(0));
        assertEquals("key", view.mapKey);
        assertTrue(view.routeCarImage.startsWith("data:image/png;base64,"));
        List<Map<String, Object>> points = Arrays.asList(args("lat", 35.7, "lng", 51.4), args("lat", 35.8, "lng", 51.5));
        assertEquals(true, call("setCamera", args("lat", 35.75, "lng", 51.45, "zoom", 15)));
        assertEquals(true, call("fitBounds", args("points", points)));
        assertEquals(true, call("setScene", args("scene", args("drivers", new ArrayList<>()))));
        assertEquals(true, call("setVisualStyle", args("detailed", false)));
        looper.idle();
        // Even with the looper idle, nothing is evaluated before mapReady, so all four commands
        // are still held.
        assertNull(shadowOf(view.webView).getLastEvaluatedJavascript());

        bridge(view).mapReady();
        // A repeated mapReady adds no second mapReady message to the sent list.
        bridge(view).mapReady();
        List<String> scripts = new ArrayList<>();
        // Steps one task at a time so every script is seen, not just the last. Each script is cut
        // after the 22-character "TaxiShikNeshanAndroid." prefix, and repeats are kept once.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = shadowOf(view.webView).getLastEvaluatedJavascript();
            String call = script == null ? null : script.substring(script.indexOf("TaxiShikNeshanAndroid.") + 22);
            if (call != null && !scripts.contains(call)) {
                scripts.add(call);
            }
        }
        // The flush order is fixed: visual style, then scene, then camera, then bounds, though
        // setCamera was called first. Camera latitude and longitude carry 8 decimals and zoom
        // carries 3, followed by a fourth value of 0.000 that was never passed. Bounds carry four
        // padding values after the points.
        assertEquals(Arrays.asList(
                "setVisualStyle(false,false,false);",
                "setScene({\"drivers\":[]});",
                "setCamera(35.75000000,51.45000000,15.000,0.000);",
                "fitBounds([{\"lat\":35.7,\"lng\":51.4}, {\"lat\":35.8,\"lng\":51.5}],110.0,48.0,330.0,48.0);"), scripts);
        assertEquals(Arrays.asList(new Messenger.Message(CHANNEL, "mapReady", true)), messenger.sent);

        // Once the page is ready, each toggle goes out as its own script. setPoiEnabled with no
        // enabled argument turns POI on, so a missing flag counts as true.
        call("setTrafficEnabled", args("enabled", true));
        looper.idle();
        assertTrue(shadowOf(view.webView).getLastEvaluatedJavascript().endsWith("setTraffic(true);"));
        call("setPoiEnabled", args());
        looper.idle();
        assertTrue(shadowOf(view.webView).getLastEvaluatedJavascript().endsWith("setPoi(true);"));
    }

    @Test
    public void trafficAndPoiTogglesBeforeReadyReachThePageOnceItIsReady() {
        NeshanMapView view = create(args());
        call("setTrafficEnabled", args("enabled", false));
        call("setPoiEnabled", args("enabled", false));
        bridge(view).mapReady();
        looper.idle();
        // Toggles made before ready surface in the setVisualStyle call evaluated after ready: the
        // first flag keeps its default of true, and traffic and POI carry the false values set
        // above.
        assertTrue(shadowOf(view.webView).getLastEvaluatedJavascript().endsWith("setVisualStyle(true,false,false);"));
    }

    @Test
    public void aTapReachesTheDartSide() {
        NeshanMapView view = create(args("interactive", true));
        bridge(view).mapTap(35.71, 51.42);
        looper.idle();
        // The tap is posted to the main thread, so it reaches the sent list only after the looper
        // idles; lat and lng are passed through unchanged.
        assertEquals(Arrays.asList(new Messenger.Message(CHANNEL, "mapTap", args("lat", 35.71, "lng", 51.42))), messenger.sent);
    }

    @Test
    public void theFirstLoadErrorIsReportedAndRebuildsThePageInSafeMode() {
        NeshanMapView view = create(args());
        WebView first = view.webView;
        // A first load error is reported as mapError, with the error description appended to a
        // fixed text. The view then builds a new WebView in safeMode, loaded through
        // loadDataWithBaseURL with a page that references the SDK script.
        shadowOf(first).getWebViewClient().onReceivedError(first, -2, "net::ERR_FAILED", "https://app.example/");
        looper.idle();
        assertEquals(Arrays.asList(new Messenger.Message(CHANNEL, "mapError", "Neshan map page failed to load: net::ERR_FAILED")),
                messenger.sent);
        assertTrue(view.safeMode);
        assertNotSame(first, view.webView);
        assertTrue(shadowOf(view.webView).getLastLoadDataWithBaseURL().data.contains("neshan-sdk/v1.0.8/index.js"));

        WebView safe = view.webView;
        // A render-process loss in safeMode keeps the same WebView but sends one more message,
        // taking the count from one to two.
        shadowOf(safe).getWebViewClient().onRenderProcessGone(safe, null);
        looper.idle();
        assertSame(safe, view.webView);
        assertEquals(2, messenger.sent.size());
    }

    @Test
    public void incompleteCommandsAreRefused() {
        create(args());
        // setCamera needs zoom as well as lat and lng. In fitBounds every point needs numeric
        // coordinates, so a latitude given as the string "35.8" refuses the whole call. setScene
        // needs a scene entry.
        assertEquals("NESHAN_CAMERA_ARGUMENT", call("setCamera", args("lat", 35.7, "lng", 51.4)));
        assertEquals("NESHAN_BOUNDS_ARGUMENT", call("fitBounds",
                args("points", Arrays.asList(args("lat", 35.7, "lng", 51.4), args("lat", "35.8", "lng", 51.5)))));
        assertEquals("NESHAN_SCENE_ARGUMENT", call("setScene", args()));
    }

    @Test
    public void callsAfterDisposeAreRefused() {
        NeshanMapView view = create(args());
        // The handler is captured before dispose because the messenger stops routing this channel
        // once the view is gone.
        channel.MethodCallHandler handler = messenger.handlers.get(CHANNEL);
        messenger.call("flutter/platform_views", "dispose", args("id", 3));
        // Dispose drops the WebView and removes the container from content; later calls on the
        // channel come back notImplemented.
        assertNull(view.webView);
        assertEquals(0, activity.content.getChildCount());
        assertTrue(messenger.call(CHANNEL, "setCamera", args()).notImplemented);

        Messenger.Reply late = new Messenger.Reply();
        // A handler reached after dispose answers NESHAN_MAP_DISPOSED instead of touching the
        // released WebView.
        handler.onMethodCall(new MethodCall("setScene", args("scene", args())), late);
        assertEquals("NESHAN_MAP_DISPOSED", late.errorCode);
    }
}
