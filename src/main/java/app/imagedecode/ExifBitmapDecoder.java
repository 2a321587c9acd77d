/*
 * Decodes an image buffer to a Bitmap along a path chosen by mode. Mode 0 tries the base decoder
 * first. Only when that returns null does it decode the bytes with BitmapFactory as ARGB_8888,
 * rotate by options.rotation and resize to options.targetSize. A non-null base result is returned
 * without resizing. Any other mode always resizes the base decoder's result.
 */
package app.imagedecode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import decoder.BaseDecoder;
import decoder.TextureRef;

import graphics.BitmapUtils;

import imaging.DecodeOptions;

import java.nio.ByteBuffer;

public final class ExifBitmapDecoder extends BaseDecoder {
    public final int mode;

    public ExifBitmapDecoder(TextureRef texture, int mode) {
        super(texture, 11);
        this.mode = mode;
    }

    @Override
    public final Bitmap decodeBitmap(ByteBuffer buffer, DecodeOptions options) {
        Bitmap bitmap;
        switch (mode) {
            case 0 -> {
                bitmap = super.decodeBitmap(buffer, options);
                // Fall back to BitmapFactory when the base decoder gives no bitmap
                if (bitmap == null) {
                    // Copies the remaining bytes into an array for BitmapFactory, then rewinds so
                    // the buffer's position is back at zero for any later reader.
                    int remaining = buffer.remaining();
                    byte[] array = new byte[remaining];
                    buffer.get(array);
                    buffer.rewind();

                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = BitmapFactory.decodeByteArray(array, 0, remaining, decodeOptions);

                    // If BitmapFactory also fails, the else branch passes null to resize.
                    if (bitmap != null && options.rotation != 0) {
                        Matrix orientateMatrix = new Matrix();
                        orientateMatrix.postRotate(options.rotation);
                        // createBitmap returns a new rotated bitmap, so the unrotated one is
                        // recycled. For example, rotation 90 turns a 400x300 image into 300x400
                        // before the resize.
                        Bitmap tmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), orientateMatrix, true);
                        bitmap.recycle();
                        bitmap = BitmapUtils.resize(options.targetSize, tmp);
                    } else {
                        bitmap = BitmapUtils.resize(options.targetSize, bitmap);
                    }
                }
            }
            default -> {
                bitmap = super.decodeBitmap(buffer, options);
                bitmap = BitmapUtils.resize(options.targetSize, bitmap);
            }
        }

        return bitmap;
    }
}
