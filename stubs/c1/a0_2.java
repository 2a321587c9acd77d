// Stand-in for media3 MediaItem.ClippingConfiguration (obfuscated c1.a0_2).
package c1;

public class a0_2 {
    public final long startPositionUs;
    public final long endPositionUs;

    public a0_2(z builder) {
        this.startPositionUs = builder.a;
        this.endPositionUs = builder.b;
    }

    /** buildUpon() */
    public z a() {
        // This copies only the start and end, while media3's buildUpon also copies the
        // live-window, default-position and key-frame flags.
        z builder = new z();
        builder.a = startPositionUs;
        builder.b = endPositionUs;
        return builder;
    }
}
