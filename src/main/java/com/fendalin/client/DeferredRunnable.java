/*
 * Runnable that holds six loosely typed values and, on run, either exports a statistics PDF
 * through MainActivity or forwards a media load outcome to a playback session's player handler.
 * Each constructor fixes the kind and decides how the generic fields are read back, so run's casts
 * match only the constructor that built the object.
 */
package com.fendalin.client;

import android.util.Pair;

import io.flutter.plugin.common.MethodChannel;

import media.MediaInfo;

import playback.PlaybackSession;

import player.MediaDefinition;
import player.MediaSource;

import java.io.IOException;

public final class DeferredRunnable implements Runnable {
    public final int kind;

    public final Object owner;

    public final Object data;

    public final Object name;

    public final boolean flag;

    public final Object info;

    public final Object error;

    /**
     * Kind 0: owner is the activity, data, name and info are strings, and error holds the result
     * callback, not an exception.
     */
    public DeferredRunnable(MainActivity activity, String data, String name, boolean flag, String info, MethodChannel.Result callback) {
        this.kind = 0;
        this.owner = activity;
        this.data = data;
        this.name = name;
        this.flag = flag;
        this.info = info;
        this.error = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.exportStatisticsPdf((MainActivity) owner, (String) data, (String) name, flag, (String) info, (MethodChannel.Result) error);
                return;
            default:
                // Kind 1 splits the pair into its Integer first and MediaDefinition second, then
                // passes them to the session's player handler together with the source, info, the
                // stored IOException and the flag.
                PlaybackSession session = (PlaybackSession) this.owner;
                Pair pair = (Pair) this.data;
                MediaSource source = (MediaSource) this.name;
                MediaInfo mediaInfo = (MediaInfo) this.info;
                IOException exception = (IOException) this.error;
                session.player.handler.handle((Integer) pair.first, (MediaDefinition) pair.second, source, mediaInfo, exception, this.flag);
        }
    }

    /**
     * Its parameter order differs from the kind 0 constructor; here error really holds an
     * IOException.
     */
    public DeferredRunnable(PlaybackSession owner, Pair data, MediaSource name, MediaInfo info, IOException error, boolean flag) {
        this.kind = 1;
        this.owner = owner;
        this.data = data;
        this.name = name;
        this.info = info;
        this.error = error;
        this.flag = flag;
    }
}
