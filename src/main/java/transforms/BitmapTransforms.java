/*
 * Applies a Matrix to a bitmap, giving a new bitmap sized to the transformed bounds.
 */
package transforms;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public final class BitmapTransforms {

    /** The bitmap drawn through the spec's matrix; without a bitmap or a spec, the bitmap as it is. */
    public static Bitmap transform(Bitmap bitmap, Matrix spec) {
        if (bitmap == null || spec == null) {
            return bitmap;
        }
        // filter true smooths scaled or rotated pixels; a 90-degree rotation turns a 100 by 50
        // bitmap into 50 by 100.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), spec, true);
    }
}
