// Stand-in for media3 exoplayer's MediaSourceList.ForwardingEventListener (made-up name
// playback.PlaybackSession): through its owning list (player) it forwards a load error to the
// list's event listener (handler).
package playback;

import java.io.IOException;

import media.MediaInfo;

import player.MediaDefinition;
import player.MediaSource;

public class PlaybackSession {
    public final Owner player;

    public PlaybackSession(Owner player) {
        this.player = player;
    }

    // The media source list that owns the forwarding listener.
    public static class Owner {
        public final LoadErrorHandler handler;

        public Owner(LoadErrorHandler handler) {
            this.handler = handler;
        }
    }

    // MediaSourceEventListener.onLoadError.
    public interface LoadErrorHandler {
        void handle(int windowIndex, MediaDefinition periodId, MediaSource loadInfo, MediaInfo loadData,
                IOException error, boolean wasCanceled);
    }
}
