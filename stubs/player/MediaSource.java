// Stand-in for media3 exoplayer's LoadEventInfo (made-up name player.MediaSource); the code only
// passes it on.
package player;

public class MediaSource {
}
