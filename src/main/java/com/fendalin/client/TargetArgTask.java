/*
 * Runnable that completes a Flutter MethodChannel result with any value when run: kind 0 goes
 * through YuJianCourtCalibration.succeedResult and any other kind through
 * YuJianPhoneRealtime.replySuccess, both getting the same target and argument.
 */
package com.fendalin.client;

import io.flutter.plugin.common.MethodChannel;

/** Delivers a value to a result callback. */
public final class TargetArgTask implements Runnable {

    public final int kind;
    public final MethodChannel.Result target;
    public final Object argument;

    public TargetArgTask(MethodChannel.Result target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                YuJianCourtCalibration.succeedResult(target, argument);
                break;
            default:
                YuJianPhoneRealtime.replySuccess(target, argument);
                break;
        }
    }
}
