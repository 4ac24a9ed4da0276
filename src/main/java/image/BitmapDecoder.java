/*
 * Decodes image bytes into a Bitmap on top of BaseDecoder, with behaviour chosen by decodeMode.
 * Mode 0 tries the base decoder first and, only if it returns null, falls back to BitmapFactory
 * with manual rotation and the transform. Every other mode applies the transform to the base
 * result.
 */
package image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.nio.ByteBuffer;

import decoder.BaseDecoder;

import transforms.BitmapTransforms;

import callback.DecodeTarget;

public final class BitmapDecoder extends BaseDecoder {

    public final int decodeMode;

    public BitmapDecoder(DecodeTarget target, int decodeMode) {
        super(3, target);
        this.decodeMode = decodeMode;
    }

    @Override
    public final Bitmap decode(ByteBuffer byteBuffer, DecodeOptions decodeOptions) {
        switch (decodeMode) {
            case 0:
                Bitmap bitmap = super.decode(byteBuffer, decodeOptions);
                if (bitmap == null) {
                    int remaining = byteBuffer.remaining();
                    // Copies the remaining bytes, then rewinds, which sets the position to zero
                    // rather than back to its starting value.
                    byte[] bytes = new byte[remaining];
                    byteBuffer.get(bytes);
                    byteBuffer.rewind();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, remaining, options);
                    // Rotation produces a new bitmap, so the unrotated one is recycled at once to
                    // free its pixels.
                    if (bitmap != null && decodeOptions.rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(decodeOptions.rotation);
                        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        bitmap.recycle();
                        bitmap = rotated;
                    }
                    // In mode 0 the transform runs only on this fallback path; a bitmap from the
                    // base decoder is returned untouched.
                    bitmap = BitmapTransforms.transform(bitmap, decodeOptions.transformSpec);
                }
                return bitmap;
            default:
                return BitmapTransforms.transform(super.decode(byteBuffer, decodeOptions), decodeOptions.transformSpec);
        }
    }
}
