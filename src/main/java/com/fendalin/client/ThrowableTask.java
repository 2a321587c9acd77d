/*
 * Runnable that defers reporting a Throwable to a Flutter MethodChannel result, choosing one of
 * fourteen failure handlers by kind. Kinds 0 to 10 go to MainActivity error replies for different
 * operations, 11 to YuJianCourtCalibration, 12 to YuJianPhoneRealtime, and any larger value to
 * YuJianTrackNet.replyResult. The two constructors differ in argument order and in whether the
 * kind is given.
 */
package com.fendalin.client;

import io.flutter.plugin.common.MethodChannel;

/** Hands an error to the matching failure handler. */
public final class ThrowableTask implements Runnable {

    public final int kind;
    public final Throwable error;
    public final MethodChannel.Result target;

    /**
     * Fixes kind at 13, which no case label matches, so run always reaches
     * YuJianTrackNet.replyResult.
     */
    public ThrowableTask(Throwable error, MethodChannel.Result target) {
        this.kind = 13;
        this.error = error;
        this.target = target;
    }

    @Override
    public final void run() {
        // Every handler gets the error first and the target second, whichever constructor built
        // the task.
        switch (kind) {
            case 0: {
                MainActivity.replyFinalizeLiveError(error, target);
                break;
            }
            case 1: {
                MainActivity.replySourceError(error, target);
                break;
            }
            case 2: {
                MainActivity.replyUvcFinishError(error, target);
                break;
            }
            case 3: {
                MainActivity.replyStatisticsLoadError(error, target);
                break;
            }
            case 4: {
                MainActivity.replyPrepareUploadError(error, target);
                break;
            }
            case 5: {
                MainActivity.replyStatisticsPdfError(error, target);
                break;
            }
            case 6: {
                MainActivity.replyModelStatusError(error, target);
                break;
            }
            case 7: {
                MainActivity.replyLiveFinishError(error, target);
                break;
            }
            case 8: {
                MainActivity.replyThumbnailError(error, target);
                break;
            }
            case 9: {
                MainActivity.replyAnalysisError(error, target);
                break;
            }
            case 10: {
                MainActivity.replyModelInitError(error, target);
                break;
            }
            case 11: {
                YuJianCourtCalibration.failResult(error, target);
                break;
            }
            case 12: {
                YuJianPhoneRealtime.reportExecuteFailure(error, target);
                break;
            }
            default: YuJianTrackNet.replyResult(error, target); break;
        }
    }

    /**
     * The (target, error) order here, against (error, target) above, is what selects this
     * constructor, which takes the kind explicitly.
     */
    public ThrowableTask(MethodChannel.Result target, Throwable error, int kind) {
        this.kind = kind;
        this.target = target;
        this.error = error;
    }

}
