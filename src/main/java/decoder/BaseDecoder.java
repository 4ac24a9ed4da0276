/*
 * Turns a ByteBuffer of encoded image data into a Bitmap with one ImageDecoder call, passing
 * HeaderListener as the header callback so the decoder is set up before any pixels are decoded.
 */
package decoder;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;

import java.nio.ByteBuffer;

import callback.DecodeTarget;
import image.HeaderListener;

/** Decodes encoded image bytes with the platform's ImageDecoder, reporting the header to decodeTarget. */
public class BaseDecoder {
    public final DecodeTarget decodeTarget;

    public BaseDecoder(int mode, DecodeTarget decodeTarget) {
        this.decodeTarget = decodeTarget;
    }

    /** The decoded bitmap, or null when ImageDecoder cannot decode the bytes. */
    public Bitmap decode(ByteBuffer byteBuffer, DecodeOptions decodeOptions) {
        try {
            // The source reads the buffer from its position to its limit; HeaderListener gets this
            // decoder, and through it decodeTarget.
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(byteBuffer), new HeaderListener(this));
        } catch (Exception e) {
            // Any failure, such as bytes that cannot be read as an image, becomes null, so callers
            // must check before using the result.
            return null;
        }
    }

    /** The rotation in degrees and the transform to apply to a decoded image. */
    public static final class DecodeOptions {
        public final int rotation;
        public final Matrix transformSpec;

        public DecodeOptions(int rotation, Matrix transformSpec) {
            this.rotation = rotation;
            this.transformSpec = transformSpec;
        }
    }
}
