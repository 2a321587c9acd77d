// Stand-in for media3 Presentation (obfuscated androidx.media3.effect.o1_2): the output frame
// size; -1 keeps the aspect ratio on that side. The renderer stand-in scales to it.
package androidx.media3.effect;

public final class o1_2 implements c1.p_2 {
    public final int width;
    public final int height;

    public o1_2(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
