// Stand-in for media3 Composition (obfuscated s3.o_2).
package s3;

import java.util.ArrayList;
import java.util.List;

/**
 * Drops hdrMode, which media3's Composition keeps.
 */
public final class o_2 {
    public final List<c0_2> sequences;
    public final h0_2 effects;

    o_2(List<c0_2> sequences, h0_2 effects, int hdrMode) {
        this.sequences = new ArrayList<>(sequences);
        this.effects = effects;
    }
}
