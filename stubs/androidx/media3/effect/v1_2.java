// Stand-in for media3 OverlaySettings (obfuscated androidx.media3.effect.v1_2); overlays are not
// drawn by the renderer stand-in, so the settings are only built.
package androidx.media3.effect;

import android.util.Pair;

public final class v1_2 {
    public v1_2(float alphaScale, Pair<Float, Float> backgroundFrameAnchor,
            Pair<Float, Float> overlayFrameAnchor, Pair<Float, Float> scale, float rotationDegrees) {
    }
}
