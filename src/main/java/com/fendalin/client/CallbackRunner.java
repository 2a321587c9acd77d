package com.fendalin.client;

import channel.ReplyCallback;

public final class CallbackRunner implements Runnable {
    public final int kind;
    public final ReplyCallback callback;

    public CallbackRunner(ReplyCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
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
