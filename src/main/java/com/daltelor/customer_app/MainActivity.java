/*
 * Hosts the app's native side of the engine and the in-app update flow. configureEngine wires
 * three method channels (each served by an AppMethodCallHandler bound to this activity), a
 * progress message channel, a map view factory and a location host. The update steps are separate
 * methods: downloadUpdate streams an APK into the cache while reporting progress, verifyApk checks
 * its size, ZIP signature, package name and version, and installApk turns the file into a content
 * URI and opens the system installer. All progress goes through sendUpdate, which posts to the UI
 * thread, so the download itself can run off it.
 */
package com.daltelor.customer_app;

import util.ResourceUtils;

import checks.PackageNameChecker;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import logging.Logger;

import channel.CallChannel;
import channel.MessageChannel;
import channel.Messenger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import provider.FileProviderConfig;

import progress.ProgressRunnable;

import pairs.KeyValue;

import maps.MapArgs;

import activity.BaseActivity;

import app.location.GeolocatorHost;
import app.platform.AppMethodCallHandler;
import app.platform.PlatformChannels;

public final class MainActivity extends BaseActivity {

    /**
     * Message channel for update progress; it stays null until configureEngine has run.
     */
    public MessageChannel channel;

    @Override
    public void configureEngine(Messenger messenger) {
        // One handler class serves all three channels; the integer passed with this activity (0,
        // 1, 2) differs per channel.
        new CallChannel(messenger, "daltelor.customer/storage", 0).setCallHandler(new AppMethodCallHandler(this, 0));
        new CallChannel(messenger, "daltelor.customer/trip_acceptance", 0).setCallHandler(new AppMethodCallHandler(this, 1));
        new CallChannel(messenger, "daltelor.customer/app_update", 0).setCallHandler(new AppMethodCallHandler(this, 2));
        channel = new MessageChannel(messenger, "daltelor.customer/app_update_progress");
        registerViewFactory("daltelor.customer/neshan-map", new PlatformChannels(this, messenger));
        new GeolocatorHost(this, messenger);
    }

    /**
     * Static shortcut for status events that carry no byte counts; both byte fields are sent as
     * zero.
     */
    public static void sendStatus(MainActivity activity, String stage, int percent, String message) {
        activity.sendUpdate(stage, percent, message, 0L, 0L);
    }

    public final File downloadUpdate(String url) throws IOException {
        // If the folder can't be created, the FileOutputStream below throws an IOException.
        File file = new File(getCacheDir(), "updates");
        if (!file.exists()) {
            file.mkdirs();
        }
        // Every earlier .apk in the folder is removed first, so at most one update file is kept;
        // listFiles returns null on an I/O error, and then cleanup is skipped.
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (File oldFile : listFiles) {
                String name = oldFile.getName();
                // Takes the text after the last dot, so "old.update.APK" yields "APK" and matches
                // case-insensitively, while a name with no dot yields an empty extension and is
                // kept.
                int dotIndex = name.lastIndexOf('.', name.length() - 1);
                String extension = dotIndex == -1 ? "" : name.substring(dotIndex + 1, name.length());
                if (extension.equalsIgnoreCase("apk")) {
                    oldFile.delete();
                }
            }
        }

        // Fixed name, so every download writes to the same path.
        File apkFile = new File(file, "safarino-customer-update.apk");
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
        // Allows 15 seconds to connect and 90 seconds per blocking read.
        httpURLConnection.setConnectTimeout(15000);
        httpURLConnection.setReadTimeout(90000);
        httpURLConnection.setRequestMethod("GET");
        httpURLConnection.setInstanceFollowRedirects(true);
        // Client caching is off and the headers ask proxies and the server not to serve a cached
        // copy, so a newly published APK is fetched rather than a stale one.
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setRequestProperty("Accept", "application/vnd.android.package-archive, application/octet-stream");
        httpURLConnection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
        httpURLConnection.setRequestProperty("Pragma", "no-cache");
        try {
            httpURLConnection.connect();
            int responseCode = httpURLConnection.getResponseCode();
            // Only 2xx statuses are read; any other code skips to the exception below, which
            // carries the code in its message.
            if (200 <= responseCode && responseCode < 300) {
                // -1 when the server sends no length, which selects the fallback percent formula.
                long contentLengthLong = httpURLConnection.getContentLengthLong();
                InputStream inputStream = httpURLConnection.getInputStream();
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(apkFile);
                    try {
                        byte[] buffer = new byte[32768];
                        long downloaded = 0;
                        int lastPercent = -1;
                        long lastUpdateTime = 0;
                        while (true) {
                            int read = inputStream.read(buffer);
                            // read returns -1 at end of stream; a 0 result also ends the loop.
                            if (read <= 0) {
                                break;
                            }
                            fileOutputStream.write(buffer, 0, read);
                            downloaded += read;
                            // Download progress is reported within the 8..94 percent range.
                            int percent;
                            if (contentLengthLong > 0) {
                                // Known length maps progress linearly onto 8..94: for 10,000,000
                                // total and 5,000,000 read, 0.5 * 86 = 43, plus 8 gives 51.
                                percent = ResourceUtils.clamp((int) (((double) downloaded / contentLengthLong) * 86.0d) + 8, 8, 94);
                            } else {
                                // Unknown length adds one percent per 512 KiB read: 5,242,880
                                // bytes gives 10, so 18; it reaches the cap of 94 after 43 MiB.
                                percent = ResourceUtils.clamp(8 + ((int) (downloaded / 524288)), 8, 94);
                            }
                            long currentTimeMillis = System.currentTimeMillis();
                            // Events are sent only when the percent changes and at least 220 ms
                            // have passed since the last one; 94 skips the time check so the final
                            // download value isn't dropped.
                            if (percent != lastPercent && (currentTimeMillis - lastUpdateTime >= 220 || percent >= 94)) {
                                sendUpdate("downloading", percent, "در حال دانلود نسخه جدید...", downloaded, contentLengthLong);
                                lastPercent = percent;
                                lastUpdateTime = currentTimeMillis;
                            }
                        }
                        fileOutputStream.flush();
                    } catch (Throwable error) {
                        // On any failure the stream is closed through closeFinally with the
                        // original error, which is then rethrown; on success it is closed normally
                        // after the block.
                        ResourceUtils.closeFinally(fileOutputStream, error);
                        throw error;
                    }
                    fileOutputStream.close();
                } catch (Throwable error) {
                    ResourceUtils.closeFinally(inputStream, error);
                    throw error;
                }
                inputStream.close();
                // A zero-byte body counts as a failure even with a 2xx status.
                if (!(apkFile.exists() && apkFile.length() > 0)) {
                    throw new IllegalStateException("فایل دانلودشده خالی است.");
                }
                return apkFile;
            }
            throw new IllegalStateException("سرور دانلود پاسخ معتبر نداد (کد " + responseCode + ").");
        } finally {
            // Runs on every path, including the exceptions above.
            httpURLConnection.disconnect();
        }
    }

    public final void installApk(File file) {
        // Provider roots for the "<package>.update_provider" authority; the file must lie under
        // one of them for a URI to be built.
        FileProviderConfig config = FileProvider.getPathStrategy(0, this, getPackageName() + ".update_provider");

        String canonicalPath;
        try {
            // The canonical path resolves ".." and symbolic links, so the prefix test below
            // compares real locations; if it can't be resolved, the failure goes to
            // Logger.failWith and no install starts.
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            Logger.failWith(file, "Failed to resolve canonical path for ");
            return;
        }

        Map.Entry<String, File> entry = null;

        for (Map.Entry<String, File> candidate : config.roots.entrySet()) {
            String rootPath = candidate.getValue().getPath();
            // Chooses the longest root that contains the file; appending "/" stops a root
            // "/cache/up" from matching "/cache/update/x.apk".
            if (FileProvider.removeTrailingSlash(canonicalPath).startsWith(FileProvider.removeTrailingSlash(rootPath).concat("/")) && (entry == null || rootPath.length() > entry.getValue().getPath().length())) {
                entry = candidate;
            }
        }

        if (entry != null) {
            String path = entry.getValue().getPath();
            // Strips the root and its separator: root "/cache/updates" with file
            // "/cache/updates/x.apk" leaves "x.apk".
            if (path.endsWith("/")) {
                canonicalPath = canonicalPath.substring(path.length());
            } else {
                canonicalPath = canonicalPath.substring(path.length() + 1);
            }
            String encode = Uri.encode(entry.getKey());

            canonicalPath = Uri.encode(canonicalPath, "/");
            String encodedPath = encode + '/' + canonicalPath;

            Uri uri = new Uri.Builder().scheme("content").authority(config.authority).encodedPath(encodedPath).build();
            Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");

            intent.setData(uri);
            // RETURN_RESULT asks the installer to report its outcome; the read grant lets it open
            // the content URI, which it couldn't access otherwise.
            intent.putExtra("android.intent.extra.RETURN_RESULT", true);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // No root contains the file, so nothing is launched.
            Logger.failWith(canonicalPath, "Failed to find configured root that contains ");
        }
    }

    /**
     * Packs one progress event under the keys stage, percent, message, downloadedBytes and
     * totalBytes, and posts a ProgressRunnable holding it to the UI thread; percent is clamped
     * again here to 0..100.
     */
    public final void sendUpdate(String stage, int percent, String message, long downloadedBytes, long totalBytes) {
        Map map = MapArgs.mapOf(
                new KeyValue("stage", stage),
                new KeyValue("percent", Integer.valueOf(ResourceUtils.clamp(percent, 0, 100))),
                new KeyValue("message", message),
                new KeyValue("downloadedBytes", Long.valueOf(downloadedBytes)),
                new KeyValue("totalBytes", Long.valueOf(totalBytes))
        );
        runOnUiThread(new ProgressRunnable(1, this, map));
    }

    public final void verifyApk(File file) throws IOException {
        // Files under 51,200 bytes are rejected before any byte is read.
        if (file.exists() && file.length() >= 51200) {
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                int read = fileInputStream.read();
                int read2 = fileInputStream.read();

                // An APK is a ZIP archive and starts with "PK".
                if (!(read == 80 && read2 == 75)) {
                    // A file with the wrong signature is deleted before the exception, so it can't
                    // be installed later.
                    file.delete();
                    throw new IllegalStateException("فایل دریافتی APK معتبر نیست.");
                }
            } catch (Throwable error) {
                // Same close-then-rethrow pattern as in downloadUpdate.
                ResourceUtils.closeFinally(fileInputStream, error);
                throw error;
            }
            fileInputStream.close();
            // getPackageArchiveInfo returns null when the archive can't be parsed, which leads to
            // the error after this block.
            PackageInfo packageArchiveInfo = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
            if (packageArchiveInfo != null) {
                String packageName = getPackageName();
                // The archive must declare this app's own package name, or it is deleted.
                if (!PackageNameChecker.areEqual(packageArchiveInfo.packageName, packageName)) {
                    file.delete();
                    Logger.stateError("فایل دانلودشده متعلق به اپلیکیشن مسافران سفرینو نیست.");
                    return;
                } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) packageArchiveInfo.getLongVersionCode() : packageArchiveInfo.versionCode) > getVersionCode()) {
                    return;
                } else {
                    file.delete();
                    Logger.stateError("فایل نسخه جدید هنوز روی سرور جایگزین نشده است. چند دقیقه بعد دوباره تلاش کنید.");
                    return;
                }
            }
            Logger.stateError("اطلاعات نسخه فایل نصب قابل خواندن نیست.");
            return;
        }
        Logger.stateError("فایل نصب ناقص دریافت شد.");
    }

    /**
     * Reads this app's own version code, truncating the long value to int on API 28 and later; any
     * lookup failure yields 1.
     */
    public final int getVersionCode() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                return packageInfo.versionCode;
            }
            return (int) packageInfo.getLongVersionCode();
        } catch (Exception e) {
            return 1;
        }
    }
}
