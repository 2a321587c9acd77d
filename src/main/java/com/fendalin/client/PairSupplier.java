/*
 * Function0 that defers a call on two captured values until invoke: kind 0 submits a phone task
 * and kind 1 starts initialization on a YuJianCourtCalibration with a Map, while any other kind
 * asks a YuJianResultStore about a Uri.
 */
package com.fendalin.client;

import android.net.Uri;

import kotlin.jvm.functions.Function0;

import java.util.Map;

/** No-argument callback over two captured values, dispatched by kind. */
public final class PairSupplier implements Function0 {

    public final int kind;
    public final Object first;
    /**
     * Its type follows the kind: Map for kinds 0 and 1, Uri otherwise; a mismatch fails only at
     * invoke.
     */
    public final Object second;

    public PairSupplier(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: return YuJianCourtCalibration.submitPhoneTask((YuJianCourtCalibration) first, (Map) second);
            case 1: return YuJianCourtCalibration.startInitialize((YuJianCourtCalibration) first, (Map) second);
            default: return YuJianResultStore.isUriAbsent((YuJianResultStore) first, (Uri) second);
        }
    }

}
