// Stand-in for media3 EditedMediaItem.Builder (obfuscated s3.a0_2).
package s3;

public final class a0_2 {
    public c1.h0_2 a;
    /** Duration in microseconds. */
    public long d;
    /** Frame rate (for images). */
    public int e;
    public h0_2 f = h0_2.c;
    public d1.x_2 g;
}
