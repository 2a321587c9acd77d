package com.fendalin.client;

/** Delivers a value to a result callback. */
public final class TargetArgTask implements Runnable {

    public final int kind;
    public final o9.p_2 target;
    public final Object argument;

    public TargetArgTask(o9.p_2 target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Kind 0 completes a calibration result. Any other kind replies through
        // YuJianPhoneRealtime.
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
