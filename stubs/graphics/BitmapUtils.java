// Stand-in for a bitmap resize helper: scales to fit inside the target size, keeping the aspect
// ratio; no target or a bitmap already that size is returned as it is.
package graphics;

import android.graphics.Bitmap;
import android.util.Size;

public final class BitmapUtils {
    private BitmapUtils() {
    }

    public static Bitmap resize(Size target, Bitmap bitmap) {
        if (bitmap == null || target == null || target.getWidth() <= 0 || target.getHeight() <= 0) return bitmap;
        if (bitmap.getWidth() == target.getWidth() && bitmap.getHeight() == target.getHeight()) return bitmap;
        float scale = Math.min(target.getWidth() / (float) bitmap.getWidth(), target.getHeight() / (float) bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
