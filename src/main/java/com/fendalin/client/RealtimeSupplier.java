package com.fendalin.client;

import db.CancelCheck;

import java.util.Map;

public final class RealtimeSupplier implements CancelCheck {
    public final int kind;
    public final YuJianPhoneRealtime realtime;
    public final Map map;

    public RealtimeSupplier(YuJianPhoneRealtime realtime, Map map, int i) {
        this.kind = i;
        this.realtime = realtime;
        this.map = map;
    }

    @Override // db.CancelCheck
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return YuJianPhoneRealtime.startSession((YuJianPhoneRealtime) realtime, (Map) map);
            default:
                return YuJianPhoneRealtime.submitFrame((YuJianPhoneRealtime) realtime, (Map) map);
        }
    }
}
