/*
 * Configures an ImageDecoder once the header is read: sRGB output, a software allocator, and the
 * width and height passed to FlutterJNI.b with the target's texture address. The size is only
 * passed when a texture reference is set.
 */
package app.imagedecode;

import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.util.Size;

import decoder.BaseDecoder;
import decoder.TextureRef;

import io.flutter.embedding.engine.FlutterJNI;

public final class HeaderDecodedListener implements ImageDecoder.OnHeaderDecodedListener {
    public final BaseDecoder target;

    public HeaderDecodedListener(BaseDecoder target) {
        this.target = target;
    }

    @Override
    public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));

        // A software allocator gives a bitmap whose pixels live in ordinary memory, unlike
        // hardware bitmaps, whose pixels can't be read directly.
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);

        // Report the decoded image size to the native side
        TextureRef t = (TextureRef) target.textureRef;
        if (t != null) {
            Size size = info.getSize();
            int w = size.getWidth();
            int h = size.getHeight();
            FlutterJNI.b(t.address, w, h);
        }
    }
}
