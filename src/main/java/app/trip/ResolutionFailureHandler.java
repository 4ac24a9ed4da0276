/*
 * Decides the next step after a failed settings check from PlayLocationChecker. A resolvable
 * failure opens the resolution dialog from the activity, using the client's request code. A plain
 * API failure with the unavailable status repeats the check with the client's stored request.
 * Every other outcome reports error 3 to the callback.
 */
package app.trip;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

import com.google.android.gms.common.api.Status;

import checks.Preconditions;
import apierrors.ApiFailure;
import apierrors.ResolvableException;
import tasks.FailureListener;
import callbacks.ErrorCallback;

public final class ResolutionFailureHandler implements FailureListener {
    public final PlayLocationChecker client;
    public final Activity activity;
    public final ErrorCallback listener;

    public ResolutionFailureHandler(PlayLocationChecker client, Activity activity, ErrorCallback listener) {
        this.client = client;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public final void handleException(Exception e) {
        if (e instanceof ResolvableException) {
            // Without an activity the dialog can't be shown, so a resolvable failure is reported
            // as error 3, the same as an unresolvable one.
            if (activity == null) {
                listener.onError(3);
                return;
            }
            ResolvableException resolvable = (ResolvableException) e;
            Status status = resolvable.status;
            // 6: the settings can be fixed by showing the resolution dialog
            if (status.getStatusCode() == 6) {
                try {
                    int requestCode = client.requestCode;
                    PendingIntent intent = status.getResolution();
                    // A missing resolution returns without calling the listener, so neither a
                    // dialog nor an error follows.
                    if (intent == null) return;
                    Preconditions.checkNotNull(intent);
                    activity.startIntentSenderForResult(intent.getIntentSender(),
                            requestCode, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException sie) {
                    listener.onError(3);
                }
            } else {
                listener.onError(3);
            }
        } else {
            // 8502: settings change unavailable, so check again with the stored request
            if (((ApiFailure) e).status.getStatusCode() == 8502) {
                client.retry(client.settingsRequest);
            } else {
                listener.onError(3);
            }
        }
    }
}
