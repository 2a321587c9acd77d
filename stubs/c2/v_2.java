// Stand-in for media3 exoplayer's ExoTrackSelection (obfuscated c2.v_2).
package c2;

public interface v_2 {
}
