/*
 * Function0 that runs a Boolean test on a captured YuJianMontage against a captured target
 * progress; kind 0 asks YuJianMontage.isSuperseded and any other kind isStale, and the check
 * happens at each invoke, not at construction.
 */
package com.fendalin.client;

import kotlin.jvm.functions.Function0;

/** Boolean check on a YuJianMontage, chosen by kind. */
public final class MontageBooleanSupplier implements Function0 {

    public final int kind;
    public final YuJianMontage montage;
    public final int targetProgress;

    public MontageBooleanSupplier(YuJianMontage montage, int targetProgress, int kind) {
        this.kind = kind;
        this.montage = montage;
        this.targetProgress = targetProgress;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: return YuJianMontage.isSuperseded(montage, targetProgress);
            default: return YuJianMontage.isStale(montage, targetProgress);
        }
    }
}
