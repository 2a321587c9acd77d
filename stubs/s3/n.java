// Stand-in for media3 Composition.Builder (obfuscated s3.n).
package s3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class n {
    private final List<c0_2> sequences = new ArrayList<>();
    /** Effects applied to the whole composition. */
    public h0_2 c = h0_2.c;
    /** HDR mode. */
    public int e;

    public n(c0_2 sequence, c0_2... sequences) {
        this.sequences.add(sequence);
        this.sequences.addAll(Arrays.asList(sequences));
    }

    /** build() */
    public o_2 a() {
        return new o_2(sequences, c, e);
    }
}
