// Stand-in for media3 GlShaderProgram: a GL program that processes video frames.
package androidx.media3.effect;

public interface GlShaderProgram {
}
