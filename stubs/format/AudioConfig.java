// Stand-in for media3's AudioAttributes, which the audio capability check is given.
package format;

public class AudioConfig {
}
