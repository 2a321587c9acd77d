/*
 * Deferred call on the phone realtime object with a map: kind 0 starts a session with it, any
 * other kind submits it as a frame, and invoke returns whatever that routine returns.
 */
package com.fendalin.client;

import kotlin.jvm.functions.Function0;

import java.util.Map;

public final class RealtimeSupplier implements Function0 {
    public final int kind;
    public final YuJianPhoneRealtime realtime;
    public final Map map;

    public RealtimeSupplier(YuJianPhoneRealtime realtime, Map map, int kind) {
        this.kind = kind;
        this.realtime = realtime;
        this.map = map;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return YuJianPhoneRealtime.startSession(realtime, map);
            default:
                return YuJianPhoneRealtime.submitFrame(realtime, map);
        }
    }
}
