// Stand-in for media3 BitmapOverlay: a bitmap drawn over each frame with per-frame settings.
package androidx.media3.effect;

import android.graphics.Bitmap;

public abstract class BitmapOverlay {
    public abstract Bitmap getBitmap(long presentationTimeUs);

    public abstract v1_2 getOverlaySettings(long presentationTimeUs);

    /** The stand-in uploads no texture, so there is nothing to free here. */
    public void release() {
    }
}
