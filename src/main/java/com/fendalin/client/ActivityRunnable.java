package com.fendalin.client;

import channel.ReplyCallback;
import channel.ReplyContext;

public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final ReplyContext session;
    public final MainActivity activity;
    public final ReplyCallback callback;

    public ActivityRunnable(MainActivity activity, ReplyContext session, ReplyCallback callback) {
        this.kind = 2;
        this.activity = activity;
        this.session = session;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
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

    public ActivityRunnable(ReplyContext session, MainActivity activity, ReplyCallback callback, int i) {
        this.kind = i;
        this.session = session;
        this.activity = activity;
        this.callback = callback;
    }
}
