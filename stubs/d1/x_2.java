// Stand-in for the media3 default that EditedMediaItem.Builder takes in its field g
// (obfuscated d1.x_2.a); the renderer stand-in has no use for it.
package d1;

public final class x_2 {
    public static final x_2 a = new x_2();

    private x_2() {}
}
