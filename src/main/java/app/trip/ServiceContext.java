/*
 * Immutable holder that keeps a PlayLocationChecker, its CheckListener and the Android Context
 * together as one value.
 */
package app.trip;

import android.content.Context;

public final class ServiceContext {
    public final PlayLocationChecker client;
    public final CheckListener listener;
    public final Context context;

    public ServiceContext(PlayLocationChecker client, CheckListener listener, Context context) {
        this.client = client;
        this.listener = listener;
        this.context = context;
    }
}
