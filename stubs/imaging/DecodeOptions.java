// Stand-in for an image decode request: rotation in degrees and the size to scale to.
package imaging;

import android.util.Size;

public class DecodeOptions {
    public final int rotation;
    public final Size targetSize;

    public DecodeOptions(int rotation, Size targetSize) {
        this.rotation = rotation;
        this.targetSize = targetSize;
    }
}
