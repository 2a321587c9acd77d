// Stand-in for media3 MediaMetadata (obfuscated c1.k0_2); B is EMPTY.
package c1;

public final class k0_2 {
    public static final k0_2 B = new k0_2();

    private k0_2() {}
}
