/*
 * Runnable that runs one of seven static camera-view routines on a stored view, chosen by kind:
 * showing the stopping state, recovering the camera, showing events, stopping the processor task,
 * starting preview, or showing one of two start-failure states.
 */
package com.fendalin.client;

public final class ViewRunnable implements Runnable {
    public final int kind;
    public final YuJianUvcCameraView view;

    public ViewRunnable(YuJianUvcCameraView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                YuJianUvcCameraView.showRealtimeStopping(view);
                return;
            case 1:
                YuJianUvcCameraView.recoverCamera(view);
                return;
            case 2:
                YuJianUvcCameraView.showRealtimeEvents(view);
                return;
            case 3:
                YuJianUvcCameraView.stopRealtimeProcessorTask(view);
                return;
            case 4:
                YuJianUvcCameraView.startPreview(view);
                return;
            case 5:
                // Kind 5 and every kind above 6 report a failed start, through different routines.
                YuJianUvcCameraView.showRealtimeStartFailure(view);
                return;
            default:
                YuJianUvcCameraView.showRealtimeStartError(view);
        }
    }
}
