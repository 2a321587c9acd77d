// Stand-in for the media3 overlay defaults: DEFAULT_SCALE draws an overlay at its own size.
package overlay;

import android.util.Pair;

public final class OverlayPresets {
    public static final Pair<Float, Float> DEFAULT_SCALE = c1.p0_2.c;

    private OverlayPresets() {}
}
