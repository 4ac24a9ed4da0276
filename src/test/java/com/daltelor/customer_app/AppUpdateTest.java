/*
 * Exercises the update channel against a local Backend that serves files out of target.
 * downloadAndInstallApk fetches a file, checks it and hands it to the system installer, while
 * reporting progress on a separate channel. Its reply arrives from another thread, so download
 * waits through Harness.answered. Every test builds a Backend with port 0 and stops it in stop.
 */
package com.daltelor.customer_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;
import channel.Messenger;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    static final String UPDATE = "daltelor.customer/app_update";

    MainActivity activity;
    Messenger messenger;
    Backend backend;

    @Before
    public void start() throws Exception {
        activity = Harness.start();
        messenger = activity.messenger;
        backend = new Backend(0, new File("target"));
    }

    @After
    public void stop() {
        backend.stop();
    }

    Messenger.Reply download(String url) throws InterruptedException {
        return Harness.answered(messenger.call(UPDATE, "downloadAndInstallApk", Harness.args("apkUrl", url)));
    }

    @Test
    public void newerApkIsHandedToTheInstallerWithProgress() throws Exception {
        // The URL is padded with spaces to show that it is trimmed before the download starts.
        Messenger.Reply reply = download(" " + backend.url("/files/update-newer.apk") + " ");
        assertEquals("success: true", reply.toString());

        Intent install = shadowOf(activity).getNextStartedActivity();
        // The installer gets a content URI from the app's update provider under the updates
        // segment, with read permission granted. Reading the URI back through the content resolver
        // must give exactly the bytes of target/update-newer.apk.
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        assertEquals("com.daltelor.customer_app.update_provider", install.getData().getAuthority());
        assertEquals("updates", install.getData().getPathSegments().get(0));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream served = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(new File("target/update-newer.apk").toPath()), served.readAllBytes());
        }

        List<String> stages = new ArrayList<>();
        int percent = 0;
        // Every message sent during this test is a progress report. percent never falls back,
        // repeated stages collapse into one entry, and the run ends at 100 after the four stages
        // in order.
        for (Messenger.Message message : messenger.sent) {
            Map<?, ?> progress = (Map<?, ?>) message.arguments();
            assertEquals("daltelor.customer/app_update_progress", message.channel());
            assertTrue((Integer) progress.get("percent") >= percent);
            percent = (Integer) progress.get("percent");
            if (stages.isEmpty() || !stages.get(stages.size() - 1).equals(progress.get("stage"))) {
                stages.add((String) progress.get("stage"));
            }
        }
        assertEquals(Arrays.asList("connecting", "downloading", "verifying", "installing"), stages);
        assertEquals(100, percent);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachBadDownloadEndsInItsError() throws Exception {
        // A blank URL is refused at once with UPDATE_URL_EMPTY, so the reply is read without
        // waiting.
        assertEquals("UPDATE_URL_EMPTY", messenger.call(UPDATE, "downloadAndInstallApk", Harness.args("apkUrl", " ")).errorCode);

        // Two prepared files: 60000 zero bytes, and a four-byte file that starts like a zip
        // archive but stops right after its signature.
        Files.write(new File("target/not-an-apk.apk").toPath(), new byte[60000]);
        Files.write(new File("target/short.apk").toPath(), new byte[]{'P', 'K', 3, 4});
        // Each row pairs a served path with the start of the expected message, compared by prefix.
        // The rows cover a missing file, a truncated file, a file that is not an APK, a package
        // from another app and an APK of the same version.
        String[][] cases = {
                {"/files/missing.apk", "سرور دانلود پاسخ معتبر نداد (کد 404)."},
                {"/files/short.apk", "فایل نصب ناقص دریافت شد."},
                {"/files/not-an-apk.apk", "فایل دریافتی APK معتبر نیست."},
                {"/files/update-other.apk", "فایل دانلودشده متعلق به اپلیکیشن"},
                {"/files/update-same.apk", "فایل نسخه جدید هنوز روی سرور جایگزین نشده است."},
        };
        for (String[] failure : cases) {
            Messenger.Reply reply = download(backend.url(failure[0]));
            // Each failure is the same UPDATE_FAILED code; only the message tells the cases apart.
            assertEquals(failure[0], "UPDATE_FAILED", reply.errorCode);
            assertTrue(failure[0] + ": " + reply.errorMessage, reply.errorMessage.startsWith(failure[1]));
            // Robolectric keeps a parsed archive by its path, where a device checks the file's date;
            // every download is saved under one path.
            ((Map<ApkAssetsCache.Key, Long>) ReflectionHelpers.getStaticField(ApkAssetsCache.class, "cachedApkAssetsPtrs"))
                    .keySet().removeIf(key -> key.path().contains("/updates/"));
        }
        // No failing case opened the installer.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
