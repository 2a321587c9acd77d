// Stand-in for media3 BaseGlShaderProgram (obfuscated androidx.media3.effect.b_2): subclasses
// size the output in configure and draw each input texture in drawFrame.
package androidx.media3.effect;

public abstract class b_2 implements GlShaderProgram {
    protected b_2(int texturePoolCapacity, boolean useHighPrecisionColorComponents) {
    }

    public abstract f1.x_2 configure(int inputWidth, int inputHeight);

    public abstract void drawFrame(int inputTexId, long presentationTimeUs) throws c1.m1_2;

    /** The stand-in allocates no output textures, so there is nothing to free here. */
    public void release() {
    }
}
