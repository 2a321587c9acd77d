// Stand-in for media3 exoplayer's MediaPeriod.Callback (obfuscated z1.z).
package z1;

public interface z {
}
