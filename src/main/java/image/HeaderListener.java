package image;

import android.graphics.ColorSpace;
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
        BaseDecoder decoder = target;
        ColorSpace.Named named = ColorSpace.Named.SRGB;
        imageDecoder.setTargetColorSpace(ChannelHelpers.srgbColorSpace());
        BitmapHelper.configureDecoder(imageDecoder);
        DecodeTarget d = (DecodeTarget) decoder.decodeTarget;
        if (d != null) {
            Size size = imageInfo.getSize();
            int i = size.getWidth();
            int j = size.getHeight();
            FlutterJNI.b(d.nativePointer, i, j);
        }
    }
}
