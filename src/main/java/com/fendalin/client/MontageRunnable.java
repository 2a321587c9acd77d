/*
 * Runnable that finishes a montage job with a JSON object, calling YuJianMontage.finishWithResult
 * for kind 0 and finishWithOutput for any other kind, with the receiver and JSON passed unchanged.
 */
package com.fendalin.client;

import org.json.JSONObject;

public final class MontageRunnable implements Runnable {
    public final int kind;
    public final YuJianMontage montage;
    public final JSONObject json;

    public MontageRunnable(YuJianMontage montage, JSONObject json, int kind) {
        this.kind = kind;
        this.montage = montage;
        this.json = json;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                YuJianMontage.finishWithResult(montage, json);
                return;
            default:
                YuJianMontage.finishWithOutput(montage, json);
        }
    }
}
