/*
 * Runs one of two static MainActivity handlers with a stored activity, string and result callback;
 * the constructor used decides which one.
 */
package com.fendalin.client;

import io.flutter.plugin.common.MethodChannel;

public final class ActivityTextRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String text;
    public final MethodChannel.Result callback;

    /**
     * The activity-first argument order sets kind 0, so run loads statistics for the text.
     */
    public ActivityTextRunnable(MainActivity activity, String text, MethodChannel.Result callback) {
        this.kind = 0;
        this.activity = activity;
        this.text = text;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.loadStatistics(activity, text, callback);
                return;
            default:
                MainActivity.resolveVideoSource(activity, text, callback);
        }
    }

    /**
     * The text-first argument order sets kind 1, which run sends to resolveVideoSource; argument
     * order alone selects the behavior.
     */
    public ActivityTextRunnable(String text, MainActivity activity, MethodChannel.Result callback) {
        this.kind = 1;
        this.text = text;
        this.activity = activity;
        this.callback = callback;
    }
}
