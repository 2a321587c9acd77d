// Stand-in for media3 EditedMediaItemSequence.Builder (obfuscated l7.d_2).
package l7;

public final class d_2 {
    /** The sequence's edited media items. */
    public final a8.p0_2 b = a8.r0_2.j();

    /** trackTypes: C.TRACK_TYPE_AUDIO 1, C.TRACK_TYPE_VIDEO 2; the renderer keeps audio when present. */
    public d_2(a8.x0_2 trackTypes) {
    }
}
