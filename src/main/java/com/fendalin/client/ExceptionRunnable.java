/*
 * Runnable that reports an exception through a Flutter result callback, using the Alipay error
 * reply for kind 0 and the video-unavailable reply for any other kind.
 */
package com.fendalin.client;

import io.flutter.plugin.common.MethodChannel;

public final class ExceptionRunnable implements Runnable {
    public final int kind;
    public final MethodChannel.Result callback;
    public final Exception error;

    public ExceptionRunnable(MethodChannel.Result callback, Exception error, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.replyAlipayError(callback, error);
                return;
            default:
                MainActivity.replyVideoUnavailable(callback, error);
        }
    }
}
