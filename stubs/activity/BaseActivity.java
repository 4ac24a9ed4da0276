/*
 * Stand-in for the Flutter engine's activity. It builds the messenger that the Dart side talks
 * through, calls configureEngine, hands activity results to the registered listeners, and shows
 * the platform views that the Dart side creates and disposes on "flutter/platform_views"
 * (arguments id, viewType, params).
 */
package activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import call.MethodCall;
import channel.MethodCallHandler;
import channel.Messenger;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformView;
import plugins.ActivityResultListener;
import result.MethodResult;

public abstract class BaseActivity extends Activity implements MethodCallHandler {
    public Messenger messenger;
    public FrameLayout content;
    public final Map<String, PlatformViewFactory> viewFactories = new HashMap<>();
    public final Map<Integer, PlatformView> views = new HashMap<>();
    public final List<ActivityResultListener> resultListeners = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new FrameLayout(this);
        setContentView(content);
        messenger = new Messenger();
        messenger.setHandler("flutter/platform_views", this);
        configureEngine(messenger);
    }

    /** Where the app joins its channels, views and plugins to the engine. */
    public void configureEngine(Messenger messenger) {
    }

    public void registerViewFactory(String viewType, PlatformViewFactory factory) {
        viewFactories.put(viewType, factory);
    }

    public void addActivityResultListener(ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityResultListener listener : resultListeners) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        int id = (Integer) call.argument("id");
        switch (call.method) {
            case "create": {
                // A viewType with no registered factory makes get return null, so this line
                // throws; the engine instead answers the call with an error for an unregistered
                // view type.
                PlatformView view = viewFactories.get((String) call.argument("viewType")).create(this, id, call.argument("params"));
                views.put(id, view);
                content.addView(view.getView());
                result.success(id);
                return;
            }
            case "dispose": {
                PlatformView view = views.remove(id);
                content.removeView(view.getView());
                view.dispose();
                result.success(null);
                return;
            }
            default:
                result.notImplemented();
        }
    }
}
