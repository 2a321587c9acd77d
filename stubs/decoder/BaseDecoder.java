// Stand-in for the engine's ImageDecoder-based image decode (Flutter's FlutterJNI.decodeImage):
// decodes the encoded bytes with android.graphics.ImageDecoder, reporting the header to
// app.imagedecode.HeaderDecodedListener; null when the bytes cannot be decoded.
package decoder;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;

import app.imagedecode.HeaderDecodedListener;

import imaging.DecodeOptions;

import java.io.IOException;
import java.nio.ByteBuffer;

public class BaseDecoder {
    public final Object textureRef;
    public final int kind;

    public BaseDecoder(TextureRef textureRef, int kind) {
        this.textureRef = textureRef;
        this.kind = kind;
    }

    public Bitmap decodeBitmap(ByteBuffer buffer, DecodeOptions options) {
        try {
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(buffer.duplicate()), new HeaderDecodedListener(this));
        } catch (IOException | RuntimeException error) {
            return null;
        }
    }
}
