package com.fendalin.client;

import channel.ReplyCallback;

import java.util.Map;

public final class MapRunnable implements Runnable {
    public final int kind;
    public final ReplyCallback callback;
    public final Map map;

    public MapRunnable(ReplyCallback callback, Map map, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.map = map;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.replyMapResult(callback, map);
                return;
            case 1:
                MainActivity.replyModelStatus(callback, map);
                return;
            default:
                MainActivity.replyModelInitResult(callback, map);
        }
    }
}
