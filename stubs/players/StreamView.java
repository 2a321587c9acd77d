// Stand-in for a player view whose begin listener is told when playback begins (made-up name).
package players;

import listeners.BeginListener;

public class StreamView {
    public BeginListener beginListener;
}
