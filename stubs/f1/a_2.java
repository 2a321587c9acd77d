// Stand-in for media3 GlUtil (obfuscated f1.a_2).
package f1;

import android.opengl.GLES20;

public final class a_2 {
    private a_2() {}

    /** checkGlError: fails on any pending GL error. */
    public static void e() {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new IllegalStateException("glError 0x" + Integer.toHexString(error));
        }
    }
}
