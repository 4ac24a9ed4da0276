/*
 * Drives GeolocatorHost through the messenger of a started MainActivity under Robolectric,
 * simulating fixes and the location switch with ShadowLocationManager. The tests cover the
 * one-shot call, the stream, Play services resolution and the service binding. They check that
 * each checker leaves engine.streams, the router and the platform listeners once it is done.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.baseflow.geolocator.GeolocatorLocationService;
import com.daltelor.customer_app.Harness;
import com.daltelor.customer_app.MainActivity;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import apierrors.ApiFailure;
import apierrors.ResolvableException;
import app.trip.ActivityResultRouter;
import app.trip.FallbackLocationChecker;
import app.trip.PlayLocationChecker;
import app.trip.ResolutionFailureHandler;
import channel.Messenger;

@RunWith(RobolectricTestRunner.class)
public class GeolocatorHostTest {
    static final String LOCATION = "daltelor.customer/location";
    static final String UPDATES = "daltelor.customer/location_updates";

    MainActivity activity;
    Messenger messenger;
    GeolocatorHost host;
    ShadowLocationManager device;

    /**
     * The host is reached through the last bound connection, because its constructor binds with a
     * GeolocatorConnection that holds it; calling start again builds a fresh activity and a fresh
     * host.
     */
    void start() {
        activity = Harness.start();
        messenger = activity.messenger;
        List<ServiceConnection> connections = shadowOf(activity.getApplication()).getBoundServiceConnections();
        host = ((GeolocatorConnection) connections.get(connections.size() - 1)).owner;
        device = shadowOf(activity.getSystemService(LocationManager.class));
    }

    /**
     * No Play services package is installed, so checkers default to FallbackLocationChecker.
     */
    @Before
    public void startWithoutPlayServices() {
        start();
    }

    /**
     * With the gms package installed, getCurrentPosition uses PlayLocationChecker unless
     * forceLocationManager is true.
     */
    void installPlayServices() {
        PackageInfo play = new PackageInfo();
        play.packageName = "com.google.android.gms";
        play.setLongVersionCode(24000000);
        shadowOf(activity.getPackageManager()).installPackage(play);
    }

    /**
     * A fixed time and accuracy let the mapped fields be compared exactly.
     */
    static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(1700000000000L);
        location.setAccuracy(4f);
        return location;
    }

    Messenger.Reply currentPosition(boolean forceLocationManager) {
        return messenger.call(LOCATION, "getCurrentPosition", Collections.singletonMap("forceLocationManager", forceLocationManager));
    }

    @Test
    public void currentPositionAnswersTheFirstFixAndRemovesItsChecker() {
        Messenger.Reply reply = currentPosition(false);
        assertFalse(reply.isAnswered());
        assertTrue(((HashMap<?, ?>) host.engine.streams).values().iterator().next() instanceof FallbackLocationChecker);

        // Two fixes arrive, but only the first answers the reply.
        device.simulateLocation(fix(35.7, 51.4));
        device.simulateLocation(fix(35.8, 51.5));
        // Runs the work posted to the main looper before the reply is read.
        shadowOf(Looper.getMainLooper()).idle();
        Map<?, ?> position = (Map<?, ?>) reply.value;
        assertEquals(35.7, position.get("latitude"));
        assertEquals(51.4, position.get("longitude"));
        assertEquals(1700000000000L, position.get("timestamp"));
        assertEquals(4.0, position.get("accuracy"));
        // Once the reply is answered, the checker is gone from the pending map and from the
        // router, and its updates are removed.
        assertTrue(((HashMap<?, ?>) host.engine.streams).isEmpty());
        assertTrue(ActivityResultRouter.instance.listeners.isEmpty());
        assertTrue(device.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationSwitchedOffAnswersError3() {
        // With location off, the fallback checker reports error 3 at once, and the pending entry
        // is still removed.
        device.setLocationEnabled(false);
        Messenger.Reply reply = currentPosition(false);
        assertEquals("LOCATION_SERVICES_DISABLED", reply.errorCode);
        assertTrue(((HashMap<?, ?>) host.engine.streams).isEmpty());
    }

    @Test
    public void theStreamSendsEachFixUntilCancelled() {
        assertTrue(messenger.call(UPDATES, "listen", null).isAnswered());
        device.simulateLocation(fix(35.7, 51.4));
        device.simulateLocation(fix(35.8, 51.5));
        // Cancel comes between the second and third fix, so only two positions are sent; index 1
        // holds the second fix.
        assertTrue(messenger.call(UPDATES, "cancel", null).isAnswered());
        device.simulateLocation(fix(35.9, 51.6));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, messenger.sent.size());
        assertEquals("success", messenger.sent.get(1).method());
        assertEquals(35.8, ((Map<?, ?>) messenger.sent.get(1).arguments()).get("latitude"));
        assertTrue(device.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void playServicesResolveTheSettingsAndTheResultStartsUpdates() {
        installPlayServices();
        device.setLocationEnabled(false);
        Messenger.Reply reply = currentPosition(false);
        // With Play services installed and location off, the checker starts a resolution under its
        // own request code, and the reply stays open.
        PlayLocationChecker checker = (PlayLocationChecker) ActivityResultRouter.instance.listeners.get(0);
        ShadowActivity.IntentSenderRequest resolution = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(checker.requestCode, resolution.requestCode);
        assertFalse(reply.isAnswered());

        device.setLocationEnabled(true);
        // RESULT_OK makes the checker request updates without a new check, so the next fix answers
        // the reply.
        shadowOf(activity).callOnActivityResult(checker.requestCode, Activity.RESULT_OK, null);
        device.simulateLocation(fix(35.7, 51.4));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(35.7, ((Map<?, ?>) reply.value).get("latitude"));
        assertTrue(ActivityResultRouter.instance.listeners.isEmpty());

        // forceLocationManager set to true picks the fallback checker even with Play services
        // installed.
        currentPosition(true);
        assertTrue(ActivityResultRouter.instance.listeners.get(0) instanceof FallbackLocationChecker);
    }

    @Test
    public void failedSettingsChecksRetryOrReportError3() {
        installPlayServices();
        device.setLocationEnabled(false);
        Messenger.Reply reply = currentPosition(false);
        PlayLocationChecker checker = (PlayLocationChecker) ActivityResultRouter.instance.listeners.get(0);
        int[] errors = new int[1];

        // Status 8502, wrapped as an ApiFailure, reports no error and starts updates, leaving one
        // platform listener.
        new ResolutionFailureHandler(checker, activity, code -> errors[0] = code).handleException(new ApiFailure(new Status(8502, null)));
        assertEquals(0, errors[0]);
        assertEquals(1, device.getLocationUpdateListeners().size());

        // A resolvable status with no activity to show the resolution on gives error 3.
        new ResolutionFailureHandler(checker, null, code -> errors[0] = code).handleException(new ResolvableException(new Status(6, null)));
        assertEquals(3, errors[0]);
        errors[0] = 0;
        // Status 8, wrapped as an ApiFailure, also gives error 3.
        new ResolutionFailureHandler(checker, activity, code -> errors[0] = code).handleException(new ApiFailure(new Status(8, null)));
        assertEquals(3, errors[0]);

        // A foreign request code is not claimed; the checker's own code with RESULT_CANCELED is
        // claimed and fails the reply with error 3.
        assertFalse(ActivityResultRouter.instance.onActivityResult(checker.requestCode + 1, Activity.RESULT_OK, null));
        assertTrue(ActivityResultRouter.instance.onActivityResult(checker.requestCode, Activity.RESULT_CANCELED, null));
        assertEquals("LOCATION_SERVICES_DISABLED", reply.errorCode);
    }

    @Test
    public void theServiceConnectionCountsEnginesAndHandsTheServiceOn() {
        GeolocatorLocationService service = Robolectric.setupService(GeolocatorLocationService.class);
        // The bind is answered with a real service binder, so start() reaches onServiceConnected.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, GeolocatorLocationService.class), service.onBind(new Intent()));
        start();
        shadowOf(Looper.getMainLooper()).idle();
        // The connection stores the service in host.service and in pluginState.streams, hands
        // host.engine to the service and counts one engine.
        assertSame(service, host.service);
        assertSame(service, host.pluginState.streams);
        assertSame(host.engine, service.engine);
        assertEquals(1, service.connectedEngines);

        // A separate connection's disconnect still clears host.service, because it writes to the
        // same owner.
        new GeolocatorConnection(host).onServiceDisconnected(null);
        assertNull(host.service);
    }
}
