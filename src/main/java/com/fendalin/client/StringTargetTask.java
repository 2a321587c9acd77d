/*
 * Runnable holding a Flutter MethodChannel result and a String so one of four MainActivity reply
 * helpers can be run as a task: kind 0 replyString, 1 replyLocalPath, 2 replyStatisticsPdfPath and
 * every other kind replyAnalysisResult.
 */
package com.fendalin.client;

import io.flutter.plugin.common.MethodChannel;

/** Delivers a string to a result callback. */
public final class StringTargetTask implements Runnable {

    public final int kind;
    public final MethodChannel.Result target;
    public final String text;

    public StringTargetTask(MethodChannel.Result target, String text, int kind) {
        this.kind = kind;
        this.target = target;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: MainActivity.replyString(target, text); break;
            case 1: MainActivity.replyLocalPath(target, text); break;
            case 2: MainActivity.replyStatisticsPdfPath(target, text); break;
            default: MainActivity.replyAnalysisResult(target, text); break;
        }
    }

}
