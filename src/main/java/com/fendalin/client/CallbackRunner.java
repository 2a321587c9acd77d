/*
 * Runnable that completes a Flutter result callback: kind 0 has MainActivity.replyTrue answer it,
 * and any other kind passes a null result to YuJianTrackNet.replyResult.
 */
package com.fendalin.client;

import io.flutter.plugin.common.MethodChannel;

public final class CallbackRunner implements Runnable {
    public final int kind;
    public final MethodChannel.Result callback;

    public CallbackRunner(MethodChannel.Result callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.replyTrue(callback);
                return;
            default:
                YuJianTrackNet.replyResult(null, callback);
        }
    }
}
