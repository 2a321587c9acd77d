// Stand-in for an R8-outlined Android API call that the obfuscator placed in this package: the
// sRGB color space.
package org.apache.tika.pipes.async;

import android.graphics.ColorSpace;

public final class a_2 {
    private a_2() {
    }

    public static ColorSpace c() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }
}
