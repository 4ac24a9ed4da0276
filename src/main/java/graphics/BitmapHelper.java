/*
 * Makes an ImageDecoder allocate a software bitmap instead of a hardware one.
 */
package graphics;

import android.graphics.ImageDecoder;

public final class BitmapHelper {

    /** Decodes into a software bitmap, whose pixels the engine can read. */
    public static void configureDecoder(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}
