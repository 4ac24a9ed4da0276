/* Stand-in for the engine's native bridge: the image generators' decoded header sizes. */
package io.flutter.embedding.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlutterJNI {
    public static final Map<Long, int[]> headerSizes = new ConcurrentHashMap<>();

    /** Tells the image generator at nativePointer the size of the image being decoded. */
    public static void nativeImageHeaderCallback(long nativePointer, int width, int height) {
        headerSizes.put(nativePointer, new int[]{width, height});
    }
}
