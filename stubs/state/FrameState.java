// Stand-in for media3's StreamVolumeManager volume reading: the stream's current volume and the
// one last seen.
package state;

import android.media.AudioManager;

import core.HandlerHolder;

public class FrameState {
    private final AudioManager audioManager;
    private final int streamType;
    public final HandlerHolder holder;
    public int lastValue;

    public FrameState(AudioManager audioManager, int streamType, HandlerHolder holder) {
        this.audioManager = audioManager;
        this.streamType = streamType;
        this.holder = holder;
    }

    public int currentValue() {
        return audioManager.getStreamVolume(streamType);
    }
}
