/*
 * Runs once ImageDecoder has read an image header: it forces sRGB output, applies BitmapHelper's
 * decoder settings and, when the owning BaseDecoder has a target, reports the image width and
 * height to native code through that target's pointer.
 */
package image;

import android.graphics.ImageDecoder;
import android.util.Size;

import io.flutter.embedding.engine.FlutterJNI;

import decoder.BaseDecoder;

import app.platform.ChannelHelpers;

import graphics.BitmapHelper;

import callback.DecodeTarget;

public final class HeaderListener implements ImageDecoder.OnHeaderDecodedListener {

    public final BaseDecoder target;

    public HeaderListener(BaseDecoder target) {
        this.target = target;
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        imageDecoder.setTargetColorSpace(ChannelHelpers.srgbColorSpace());
        BitmapHelper.configureDecoder(imageDecoder);
        DecodeTarget decodeTarget = target.decodeTarget;
        // Without a target the size isn't reported, but the decoder is still configured.
        if (decodeTarget != null) {
            Size size = imageInfo.getSize();
            FlutterJNI.nativeImageHeaderCallback(decodeTarget.nativePointer, size.getWidth(), size.getHeight());
        }
    }
}
