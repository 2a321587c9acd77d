// Stand-in for media3 EditedMediaItemSequence.Builder (obfuscated l7.d_2).
package l7;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

public final class d_2 {
    /** The sequence's edited media items. */
    public final ImmutableList.Builder<Object> b = ImmutableList.builder();

    /** trackTypes: C.TRACK_TYPE_AUDIO 1, C.TRACK_TYPE_VIDEO 2; the renderer keeps audio when present. */
    public d_2(ImmutableSet<Integer> trackTypes) {
    }
}
