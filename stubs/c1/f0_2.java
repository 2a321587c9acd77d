// Stand-in for media3 MediaItem.RequestMetadata (obfuscated c1.f0_2); a is EMPTY.
package c1;

public final class f0_2 {
    public static final f0_2 a = new f0_2();

    private f0_2() {}
}
