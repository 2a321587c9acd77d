/*
 * Runnable that sends a string from the phone realtime object as either a tracking status, for
 * kind 0, or an error event, for any other kind, by calling the matching static routine.
 */
package com.fendalin.client;

public final class RealtimeStringRunnable implements Runnable {
    public final int kind;
    public final YuJianPhoneRealtime realtime;
    public final String text;

    public RealtimeStringRunnable(YuJianPhoneRealtime realtime, String text, int kind) {
        this.kind = kind;
        this.realtime = realtime;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                YuJianPhoneRealtime.sendTrackingStatus(realtime, text);
                return;
            default:
                YuJianPhoneRealtime.sendErrorEvent(realtime, text);
        }
    }
}
