// Stand-in for media3 OverlayEffect (obfuscated androidx.media3.effect.l1_2): overlays drawn
// over each frame, in list order. The renderer stand-in does not draw them.
package androidx.media3.effect;

import com.google.common.collect.ImmutableList;

public final class l1_2 implements c1.p_2 {
    public l1_2(ImmutableList<?> overlays) {
    }
}
