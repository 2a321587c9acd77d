/*
 * Kotlin Function0 that builds a MainActivity-owned component only when invoked, by passing the
 * captured activity to one of four MainActivity factories: kind 0 the work power guard, 1 the
 * montage, 2 the track net and every other value the local models.
 */
package com.fendalin.client;

import kotlin.jvm.functions.Function0;

/** Creates MainActivity-owned components, chosen by kind. */
public final class ActivitySupplier implements Function0 {

    public final int kind;
    public final MainActivity activity;

    public ActivitySupplier(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: return MainActivity.createWorkPowerGuard(activity);
            case 1: return MainActivity.createMontage(activity);
            case 2: return MainActivity.createTrackNet(activity);
            default: return MainActivity.createLocalModels(activity);
        }
    }
}
