/*
 * Serves location requests from the Dart side over two call channels, answering them with
 * positions from a checker made for each request. The constructor sets up shared state first: one
 * ActivityResultRouter becomes the static instance, is stored in engine and is registered with the
 * activity, so settings-resolution results reach the checkers in its listeners list. A
 * getCurrentPosition call parks its checker in engine.streams under a fresh id until
 * OneShotLocationListener answers. A listen call keeps a single streamChecker whose positions go
 * out through LocationResultSink until cancel or the next listen.
 */
package app.location;

import android.content.Context;
import android.content.Intent;

import com.baseflow.geolocator.GeolocatorLocationService;

import java.util.HashMap;
import java.util.UUID;

import activity.BaseActivity;
import app.trip.ActivityResultRouter;
import app.trip.LocationSettingsChecker;
import call.MethodCall;
import channel.CallChannel;
import channel.MessageChannel;
import channel.MethodCallHandler;
import channel.Messenger;
import plugin.PluginHolder;
import result.MethodResult;

/**
 * The location plugin: getCurrentPosition on "daltelor.customer/location", and the position stream
 * that the Dart side listens to and cancels on "daltelor.customer/location_updates".
 */
public final class GeolocatorHost implements MethodCallHandler {
    public final BaseActivity activity;
    public final Messenger messenger;
    /**
     * Shared with the bound service and with each OneShotLocationListener; it holds the router and
     * the map of pending one-shot checkers.
     */
    public final PluginHolder engine = new PluginHolder();
    /**
     * GeolocatorConnection fills this with the bound service, as GeolocatorHostTest checks;
     * service below stays null until the connection is made and is cleared on disconnect.
     */
    public final PluginHolder pluginState = new PluginHolder();
    public GeolocatorLocationService service;
    public LocationSettingsChecker streamChecker;

    public GeolocatorHost(BaseActivity activity, Messenger messenger) {
        this.activity = activity;
        this.messenger = messenger;
        ActivityResultRouter router = new ActivityResultRouter();
        ActivityResultRouter.instance = router;
        engine.router = router;
        engine.streams = new HashMap();
        activity.addActivityResultListener(router);
        new CallChannel(messenger, "daltelor.customer/location", 0).setCallHandler(this);
        new CallChannel(messenger, "daltelor.customer/location_updates", 0).setCallHandler(this);
        activity.bindService(new Intent(activity, GeolocatorLocationService.class),
                new GeolocatorConnection(this), Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        // A missing or null argument counts as false; true makes the checker a
        // FallbackLocationChecker even when Play services are installed.
        boolean forceLocationManager = Boolean.TRUE.equals(call.argument("forceLocationManager"));
        ActivityResultRouter router = (ActivityResultRouter) engine.router;
        switch (call.method) {
            case "getCurrentPosition": {
                // A random id keys this call's checker, so overlapping calls each keep their own
                // entry.
                String requestId = UUID.randomUUID().toString();
                LocationSettingsChecker checker = ActivityResultRouter.createGpsChecker(activity, forceLocationManager, null);
                ((HashMap) engine.streams).put(requestId, checker);
                router.listeners.add(checker);
                OneShotLocationListener listener = new OneShotLocationListener(engine, new boolean[1], checker, requestId, result);
                // The listener is both the position callback and the error callback, so a fix
                // answers the call and error 3 answers it with LOCATION_SERVICES_DISABLED.
                checker.startResolution(activity, listener, listener);
                return;
            }
            case "listen": {
                // Only one stream runs at a time: a second listen disposes the earlier checker
                // before making a new one.
                cancelStream(router);
                LocationResultSink sink = new LocationResultSink(new MessageChannel(messenger, "daltelor.customer/location_updates"), 0);
                streamChecker = ActivityResultRouter.createGpsChecker(activity, forceLocationManager, null);
                router.listeners.add(streamChecker);
                streamChecker.startResolution(activity, sink, sink);
                // Answered at once; the positions follow later as separate messages on the updates
                // channel.
                result.success(null);
                return;
            }
            case "cancel":
                cancelStream(router);
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }

    public void cancelStream(ActivityResultRouter router) {
        if (streamChecker != null) {
            // Taken out of the router's listeners so later activity results skip it; with no
            // streamChecker, cancel without a listen changes nothing.
            router.listeners.remove(streamChecker);
            streamChecker.dispose();
            streamChecker = null;
        }
    }
}
