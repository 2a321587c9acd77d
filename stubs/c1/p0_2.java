// Stand-in for the media3 overlay-settings default scale (obfuscated c1.p0_2.c): no scaling.
package c1;

import android.util.Pair;

public final class p0_2 {
    public static final Pair<Float, Float> c = Pair.create(1f, 1f);

    private p0_2() {}
}
