/*
 * Small helpers for bounding an int and for closing a resource after a failure.
 */
package util;

import java.io.Closeable;

public final class ResourceUtils {

    public static int clamp(int value, int min, int max) {
        // clamp(15, 0, 10) gives 10, and clamp(-3, 0, 10) gives 0.
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Closes the resource after a failure; an error from close is added to the failure instead of
     * replacing it.
     */
    public static void closeFinally(Closeable resource, Throwable failure) {
        try {
            resource.close();
        } catch (Throwable closeError) {
            // failure must not be null, or this catch throws in turn.
            failure.addSuppressed(closeError);
        }
    }
}
