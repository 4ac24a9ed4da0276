/*
 * Covers the storage channel and the app_update queries. Their replies are read straight after
 * each call, with no Harness.answered, so these methods answer on the calling thread.
 */
package com.daltelor.customer_app;

import static com.daltelor.customer_app.Harness.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import channel.Messenger;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static final String STORAGE = "daltelor.customer/storage";
    static final String UPDATE = "daltelor.customer/app_update";

    MainActivity activity;
    Messenger messenger;

    @Before
    public void start() {
        activity = Harness.start();
        messenger = activity.messenger;
    }

    @Test
    public void storageSetsGetsAndRemovesTrimmedKeys() {
        // The key " token " is trimmed, so it is later read and removed as "token".
        assertEquals(true, messenger.call(STORAGE, "setString", args("key", " token ", "value", "abc")).value);
        assertEquals("abc", messenger.call(STORAGE, "getString", args("key", "token")).value);
        assertEquals(true, messenger.call(STORAGE, "remove", args("key", "token")).value);
        // A missing key still gets an answer, with a null value rather than an error.
        Messenger.Reply missing = messenger.call(STORAGE, "getString", args("key", "token"));
        assertTrue(missing.isAnswered());
        assertNull(missing.value);
    }

    @Test
    public void storageCopiesOutOfTheFlutterStoreAndSetStringDropsTheOldCopy() {
        // The legacy store keeps keys with a "flutter." prefix. Reading a key that the new store
        // lacks copies the legacy value into the new store, and a later setString writes the new
        // store and deletes the legacy copy.
        SharedPreferences legacy = activity.getSharedPreferences("FlutterSharedPreferences", 0);
        SharedPreferences storage = activity.getSharedPreferences("daltelor_customer_storage", 0);
        legacy.edit().putString("flutter.mobile", "0912").commit();

        assertEquals("0912", messenger.call(STORAGE, "getString", args("key", "mobile")).value);
        assertEquals("0912", storage.getString("mobile", null));

        messenger.call(STORAGE, "setString", args("key", "mobile", "value", "0935"));
        assertEquals("0935", storage.getString("mobile", null));
        assertNull(legacy.getString("flutter.mobile", null));
    }

    @Test
    public void storageRejectsAnEmptyKeyAMissingValueAndUnknownMethods() {
        // A blank or absent key gives STORAGE_KEY_EMPTY, and setString without a value gives
        // STORAGE_VALUE_EMPTY. Unknown methods on either channel come back notImplemented.
        assertEquals("STORAGE_KEY_EMPTY", messenger.call(STORAGE, "getString", args("key", "  ")).errorCode);
        assertEquals("STORAGE_KEY_EMPTY", messenger.call(STORAGE, "remove", args()).errorCode);
        assertEquals("STORAGE_VALUE_EMPTY", messenger.call(STORAGE, "setString", args("key", "a")).errorCode);
        assertTrue(messenger.call(STORAGE, "clear", args("key", "a")).notImplemented);
        assertTrue(messenger.call(UPDATE, "uninstall", null).notImplemented);
    }

    @Test
    public void preferredAbiIsTheFirstKnownInTheAppsOrder() {
        // The app's own ABI ranking decides, not the device's list order. armeabi-v7a wins though
        // it is listed last, entries are trimmed and lowercased so " X86_64 " matches x86_64, x86
        // loses in both cases, and a list with no known ABI gives "universal".
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"x86", " X86_64 ", "armeabi-v7a"});
        assertEquals("armeabi-v7a", messenger.call(UPDATE, "getPreferredAbi", null).value);
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"x86", " X86_64 "});
        assertEquals("x86_64", messenger.call(UPDATE, "getPreferredAbi", null).value);
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"mips"});
        assertEquals("universal", messenger.call(UPDATE, "getPreferredAbi", null).value);
    }

    @Test
    public void versionComesFromTheManifest() {
        // The values are those of the manifest as Robolectric loads it for the test.
        assertEquals(1, messenger.call(UPDATE, "getVersionCode", null).value);
        assertEquals("1.0.0", messenger.call(UPDATE, "getVersionName", null).value);
    }

    @Test
    public void canInstallPackagesFollowsThePackageManager() {
        // canInstallPackages reports the package manager's canRequestPackageInstalls, which is
        // false until the shadow is changed.
        assertEquals(false, messenger.call(UPDATE, "canInstallPackages", null).value);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, messenger.call(UPDATE, "canInstallPackages", null).value);
    }

    @Test
    public void installPermissionSettingsOpenForThisPackage() {
        // The settings screen opens for this package's own URI, and the call answers true once the
        // intent has started.
        assertEquals(true, messenger.call(UPDATE, "openInstallPermissionSettings", null).value);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", intent.getAction());
        assertEquals("package:com.daltelor.customer_app", intent.getDataString());
    }
}
