/*
 * Runnable wrapper for running work on a YuJianCourtCalibration as a task: kind 0 calls its static
 * model release task and any other kind its static model dispose task, both given the captured
 * calibration.
 */
package com.fendalin.client;

/** Runs one of two YuJianCourtCalibration tasks, chosen by kind. */
public final class CalibrationTask implements Runnable {

    public final int kind;
    public final YuJianCourtCalibration calibration;

    public CalibrationTask(YuJianCourtCalibration calibration, int kind) {
        this.kind = kind;
        this.calibration = calibration;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                YuJianCourtCalibration.releaseModelTask(calibration);
                break;
            default:
                YuJianCourtCalibration.disposeModelTask(calibration);
                break;
        }
    }
}
