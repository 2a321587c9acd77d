/*
 * Wraps a Flutter method call, its result callback and the activity into a Runnable that forwards
 * all three to one of three static MainActivity handlers, chosen by kind.
 */
package com.fendalin.client;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final MethodCall session;
    public final MainActivity activity;
    public final MethodChannel.Result callback;

    /**
     * Fixes kind at 2, which run sends to the default branch, so this constructor always leads to
     * initializeLocalModels.
     */
    public ActivityRunnable(MainActivity activity, MethodCall session, MethodChannel.Result callback) {
        this.kind = 2;
        this.activity = activity;
        this.session = session;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Kind 0 prepares a media upload and 1 extracts a video thumbnail; every other value,
        // including 2, initializes local models.
        switch (this.kind) {
            case 0:
                MainActivity.prepareMediaUpload(activity, session, callback);
                return;
            case 1:
                MainActivity.extractVideoThumbnail(activity, session, callback);
                return;
            default:
                MainActivity.initializeLocalModels(activity, session, callback);
        }
    }

    /**
     * Takes the call before the activity, the reverse of the other constructor, and stores kind as
     * given.
     */
    public ActivityRunnable(MethodCall session, MainActivity activity, MethodChannel.Result callback, int kind) {
        this.kind = kind;
        this.session = session;
        this.activity = activity;
        this.callback = callback;
    }
}
