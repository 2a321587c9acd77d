// Stand-in for media3 MediaItem.ClippingConfiguration.Builder (obfuscated c1.z).
package c1;

public final class z {
    /** Clip start in microseconds. */
    public long a;
    /** Clip end in microseconds; Long.MIN_VALUE (C.TIME_END_OF_SOURCE) plays to the end. */
    public long b = Long.MIN_VALUE;
}
