// Stand-in for media3's StreamVolumeManager as the volume receiver sees it: its handler and the
// last volume it was told (made-up name core.HandlerHolder).
package core;

public class HandlerHolder {
    public final Object handler;
    public volatile int value;

    public HandlerHolder(Object handler) {
        this.handler = handler;
    }
}
