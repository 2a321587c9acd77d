// Stand-in for media3 exoplayer's SeekParameters (obfuscated j1.k1_2).
package j1;

public class k1_2 {
}
