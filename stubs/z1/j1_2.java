// Stand-in for media3 exoplayer's TrackGroupArray (obfuscated z1.j1_2).
package z1;

public class j1_2 {
}
