// Stand-in for media3 EditedMediaItem (obfuscated s3.b0).
package s3;

public final class b0 {
    public final c1.h0_2 mediaItem;

    public b0(a0_2 builder) {
        this.mediaItem = builder.a;
    }
}
