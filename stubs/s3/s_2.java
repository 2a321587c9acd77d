// Stand-in for media3 DefaultDecoderFactory (obfuscated s3.s_2), built from its builder; the
// renderer stand-in decodes with ffmpeg.
package s3;

public final class s_2 {
    public s_2(f1.u_2 builder) {
    }
}
