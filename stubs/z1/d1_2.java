// Stand-in for media3 exoplayer's SequenceableLoader (obfuscated z1.d1_2).
package z1;

public interface d1_2 {
}
