// Stand-in for media3 MediaItem.ClippingProperties (obfuscated c1.b0).
package c1;

public final class b0 extends a0_2 {
    public b0(z builder) {
        super(builder);
    }
}
