// Stand-in for media3 MediaItem.LiveConfiguration (obfuscated c1.d0_2): defaults only.
package c1;

public final class d0_2 {
    public d0_2(c0_2 builder) {
    }
}
