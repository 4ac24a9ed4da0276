/*
 * Runs the update steps in order on a worker thread and sends a progress status between them.
 */
package download;

import com.daltelor.customer_app.MainActivity;

import java.io.File;

import result.MethodResult;

/**
 * Downloads, verifies and installs an update off the main thread. The result is answered on the
 * UI thread: true once the installer is opened, or an error with the failure's message.
 */
public final class DownloadRunnable implements Runnable {
    public final MainActivity activity;
    public final String apkUrl;
    public final MethodResult result;
    public final int mode;

    public DownloadRunnable(MainActivity activity, String apkUrl, MethodResult result, int mode) {
        this.activity = activity;
        this.apkUrl = apkUrl;
        this.result = result;
        this.mode = mode;
    }

    @Override
    public void run() {
        try {
            // Blocks until the file is written; a failure here skips verification and install.
            File file = activity.downloadUpdate(apkUrl);
            MainActivity.sendStatus(activity, "verifying", 96, "در حال بررسی فایل دانلودشده...");
            // Only a throw from verifyApk stops installApk; a normal return counts as a verified
            // file.
            activity.verifyApk(file);
            MainActivity.sendStatus(activity, "installing", 100, "در حال باز کردن نصب\u200cکننده...");
            activity.installApk(file);
            // Posted to the UI thread because the result is answered there, while the work itself
            // ran on this thread.
            activity.runOnUiThread(() -> result.success(Boolean.TRUE));
        } catch (Throwable error) {
            // Catching Throwable also reports errors such as OutOfMemoryError; the message may be
            // null.
            activity.runOnUiThread(() -> result.error("UPDATE_FAILED", error.getMessage(), null));
        }
    }
}
