/*
 * Immutable holder of one YuJianPhoneRealtime reference, set once by the constructor.
 */
package com.fendalin.client;

public final class RealtimeHolder {
    public final YuJianPhoneRealtime realtime;

    public RealtimeHolder(YuJianPhoneRealtime realtime) {
        this.realtime = realtime;
    }
}
