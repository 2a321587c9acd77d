/*
 * Stateless Function1 covering eleven one-argument helpers across several classes, selected by
 * kind: two that take an Exception, one that describes a USB device from a Map, one more Map
 * handler, six that take a Byte, and a type filter. No object is captured, so each helper gets
 * only the argument.
 */
package com.fendalin.client;

import kotlin.jvm.functions.Function1;

import java.util.Map;

/** Single-argument callback that dispatches by kind. */
public final class DispatchInvoker implements Function1 {

    public final int kind;

    public DispatchInvoker(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0: return CourtFallback.ignoreFallbackError((Exception) obj);
            case 1: return CourtNcnnModel.logGpuFallback((Exception) obj);
            case 2: return LocalModelManager.formatHexByte((Byte) obj);
            case 3: return MainActivity.describeUsbDevice((Map) obj);
            case 4: return SelectedRallyTracking.ignoreMap((Map) obj);
            case 5: return SelectedRallyTracking.formatHexByteAlt((Byte) obj);
            case 6: return SelectedRallyTracking.formatHexByte((Byte) obj);
            case 7: return TaskCourt.toHexString((Byte) obj);
            case 8: return YuJianCourtCalibration.hexByte((Byte) obj);
            case 9: return YuJianResultStore.toHexByte((Byte) obj);
            default: {
                // Default kind: returns the element itself only when it is an mb.p_2 instance,
                // otherwise null.
                ua.e_2 child = (ua.e_2) obj;
                return child instanceof mb.p_2 ? child : null;
            }
        }
    }
}
