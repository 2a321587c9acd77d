// Stand-in for media3 exoplayer's MediaSource.MediaPeriodId (made-up name player.MediaDefinition);
// the code only passes it on.
package player;

public class MediaDefinition {
}
