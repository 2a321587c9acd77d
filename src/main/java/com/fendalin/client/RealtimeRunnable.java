/*
 * Runnable that delivers an id, name and numeric value either as an inference event on the phone
 * realtime object or as an event appended to the camera view, depending on which constructor built
 * it.
 */
package com.fendalin.client;

public final class RealtimeRunnable implements Runnable {
    public final int kind;
    public final Object realtime;
    public final int id;
    public final String name;
    public final double value;

    /**
     * Kind 0; the id, name, value order matches sendInferenceEvent.
     */
    public RealtimeRunnable(YuJianPhoneRealtime realtime, int id, String name, double value) {
        this.kind = 0;
        this.realtime = realtime;
        this.id = id;
        this.name = name;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                YuJianPhoneRealtime.sendInferenceEvent((YuJianPhoneRealtime) realtime, id, name, value);
                return;
            default:
                // The camera view routine takes value before name, which is why the kind 1
                // constructor also uses that order.
                YuJianUvcCameraView.appendRealtimeEvent((YuJianUvcCameraView) realtime, id, value, name);
        }
    }

    public RealtimeRunnable(YuJianUvcCameraView realtime, int id, double value, String name) {
        this.kind = 1;
        this.realtime = realtime;
        this.id = id;
        this.value = value;
        this.name = name;
    }
}
