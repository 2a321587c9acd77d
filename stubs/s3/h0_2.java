// Stand-in for media3 transformer Effects (obfuscated s3.h0_2); c is Effects.EMPTY.
package s3;

import java.util.Collections;
import java.util.List;

public final class h0_2 {
    public static final h0_2 c = new h0_2(Collections.emptyList(), Collections.<c1.p_2>emptyList());

    public final List<c1.p_2> videoEffects;

    public h0_2(List<Object> audioProcessors, List<c1.p_2> videoEffects) {
        this.videoEffects = videoEffects;
    }
}
