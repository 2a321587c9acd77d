package com.fendalin.client;

import io.flutter.plugin.common.MethodChannel;

/** Hands an error to the matching failure handler. */
public final class ThrowableTask implements Runnable {

    /**
     * kind selects the failure handler. The two constructors take error and target in opposite
     * orders.
     */
    public final int kind;
    public final Throwable error;
    public final MethodChannel.Result target;

    /**
     * This constructor fixes kind 13, which no case names, so it always reports through
     * YuJianTrackNet.replyResult.
     */
    public ThrowableTask(Throwable error, MethodChannel.Result target) {
        this.kind = 13;
        this.error = error;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kinds 0 to 10 reply through MainActivity, 11 through YuJianCourtCalibration and 12
        // through YuJianPhoneRealtime. 13 and every other unnamed value fall to default.
        switch (kind) {
            case 0: {
                MethodChannel.Result callback = target;
                MainActivity.replyFinalizeLiveError(error, callback);
                break;
            }
            case 1: {
                MethodChannel.Result callback = target;
                MainActivity.replySourceError(error, callback);
                break;
            }
            case 2: {
                MethodChannel.Result callback = target;
                MainActivity.replyUvcFinishError(error, callback);
                break;
            }
            case 3: {
                MethodChannel.Result callback = target;
                MainActivity.replyStatisticsLoadError(error, callback);
                break;
            }
            case 4: {
                MethodChannel.Result callback = target;
                MainActivity.replyPrepareUploadError(error, callback);
                break;
            }
            case 5: {
                MethodChannel.Result callback = target;
                MainActivity.replyStatisticsPdfError(error, callback);
                break;
            }
            case 6: {
                MethodChannel.Result callback = target;
                MainActivity.replyModelStatusError(error, callback);
                break;
            }
            case 7: {
                MethodChannel.Result callback = target;
                MainActivity.replyLiveFinishError(error, callback);
                break;
            }
            case 8: {
                MethodChannel.Result callback = target;
                MainActivity.replyThumbnailError(error, callback);
                break;
            }
            case 9: {
                MethodChannel.Result callback = target;
                MainActivity.replyAnalysisError(error, callback);
                break;
            }
            case 10: {
                MethodChannel.Result callback = target;
                MainActivity.replyModelInitError(error, callback);
                break;
            }
            case 11: {
                MethodChannel.Result callback = target;
                YuJianCourtCalibration.failResult(error, callback);
                break;
            }
            case 12: {
                MethodChannel.Result callback = target;
                YuJianPhoneRealtime.reportExecuteFailure(error, callback);
                break;
            }
            default: YuJianTrackNet.replyResult(error, target); break;
        }
    }

    /**
     * Takes target first, then error, the reverse of the two-argument constructor.
     */
    public ThrowableTask(MethodChannel.Result target, Throwable error, int kind) {
        this.kind = kind;
        this.target = target;
        this.error = error;
    }

}
