package com.fendalin.client;

import kotlin.jvm.functions.Function0;

import java.util.Map;

public final class RealtimeSupplier implements Function0 {
    public final int kind;
    public final YuJianPhoneRealtime realtime;
    public final Map map;

    public RealtimeSupplier(YuJianPhoneRealtime realtime, Map map, int i) {
        this.kind = i;
        this.realtime = realtime;
        this.map = map;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return YuJianPhoneRealtime.startSession((YuJianPhoneRealtime) realtime, (Map) map);
            default:
                return YuJianPhoneRealtime.submitFrame((YuJianPhoneRealtime) realtime, (Map) map);
        }
    }
}
