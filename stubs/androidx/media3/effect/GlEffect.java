// Stand-in for media3 GlEffect: an effect drawn by a GL shader program.
package androidx.media3.effect;

import android.content.Context;

public interface GlEffect extends c1.p_2 {
    GlShaderProgram toGlShaderProgram(Context context, boolean useHdr);

    boolean isNoOp(int inputWidth, int inputHeight);

    long getDurationAfterEffectApplied(long durationUs);
}
