/*
 * Checks that BitmapDecoder reads an image from a ByteBuffer, applies the rotation and matrix
 * given in DecodeOptions, reports the header size for its DecodeTarget id, and returns null when
 * nothing can read the bytes. png builds a blank ARGB_8888 image of the requested size.
 */
package image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import callback.DecodeTarget;
import decoder.BaseDecoder.DecodeOptions;
import io.flutter.embedding.engine.FlutterJNI;

@RunWith(RobolectricTestRunner.class)
public class BitmapDecoderTest {

    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void decodingReportsTheHeaderAndAppliesTheTransform() {
        Matrix twice = new Matrix();
        twice.setScale(2f, 2f);
        // A 6x4 image scaled by 2 comes out 12x8, with width and height not swapped, so the 90 in
        // the options does not rotate it on this path. The original 6x4 header is what is reported
        // under id 41.
        Bitmap bitmap = new BitmapDecoder(new DecodeTarget(41L), 1).decode(ByteBuffer.wrap(png(6, 4)), new DecodeOptions(90, twice));
        assertArrayEquals(new int[]{6, 4}, FlutterJNI.headerSizes.get(41L));
        assertEquals(12, bitmap.getWidth());
        assertEquals(8, bitmap.getHeight());
    }

    @Test
    public void anImageThatImageDecoderRefusesIsDecodedAgainAndRotated() {
        // Robolectric's ImageDecoder reads heap buffers only: a direct buffer, as the engine hands
        // over, takes the BitmapFactory path here, as an image that ImageDecoder refuses does on a device.
        byte[] bytes = png(40, 30);
        ByteBuffer direct = ByteBuffer.allocateDirect(bytes.length).put(bytes);
        // Rewinds so decoding starts at the first byte rather than at the end left by put.
        direct.rewind();
        Bitmap bitmap = new BitmapDecoder(new DecodeTarget(42L), 0).decode(direct, new DecodeOptions(90, null));
        // The 40x30 image comes back 30x40, so this path does apply the 90-degree rotation.
        assertEquals(30, bitmap.getWidth());
        assertEquals(40, bitmap.getHeight());
    }

    @Test
    public void bytesThatNoDecoderReadsGiveNoBitmap() {
        // Makes Robolectric reject unreadable data instead of inventing a bitmap, so three
        // arbitrary bytes fail on every path and decode returns null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertNull(new BitmapDecoder(new DecodeTarget(43L), 0).decode(ByteBuffer.wrap(new byte[]{1, 2, 3}), new DecodeOptions(90, null)));
    }
}
