/*
 * Runnable that answers a Flutter result callback with a map through one of three MainActivity
 * reply routines: kind 0 sends a generic map result, 1 a model status, and any other kind a model
 * initialization result.
 */
package com.fendalin.client;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class MapRunnable implements Runnable {
    public final int kind;
    public final MethodChannel.Result callback;
    public final Map map;

    public MapRunnable(MethodChannel.Result callback, Map map, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.map = map;
    }

    @Override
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
