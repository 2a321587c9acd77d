// Stand-in for media3 exoplayer's SampleStream (obfuscated z1.b1_2).
package z1;

public interface b1_2 {
}
