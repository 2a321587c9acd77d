// Stand-in for media3 exoplayer's MediaLoadData (made-up name media.MediaInfo): the data a load
// event is about; the code only passes it on.
package media;

public class MediaInfo {
}
