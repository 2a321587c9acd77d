// Stand-in for media3 MediaItem.LiveConfiguration.Builder (obfuscated c1.c0_2): defaults only.
package c1;

public final class c0_2 {
}
