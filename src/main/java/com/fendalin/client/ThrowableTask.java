package com.fendalin.client;

/** Hands an error to the matching failure handler. */
public final class ThrowableTask implements Runnable {

    /**
     * kind selects the failure handler. The two constructors take error and target in opposite
     * orders.
     */
    public final int kind;
    public final Throwable error;
    public final o9.p_2 target;

    /**
     * This constructor fixes kind 13, which no case names, so it always reports through
     * YuJianTrackNet.replyResult.
     */
    public ThrowableTask(Throwable error, o9.p_2 target) {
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
                o9.p_2 callback = target;
                MainActivity.replyFinalizeLiveError(error, callback);
                break;
            }
            case 1: {
                o9.p_2 callback = target;
                MainActivity.replySourceError(error, callback);
                break;
            }
            case 2: {
                o9.p_2 callback = target;
                MainActivity.replyUvcFinishError(error, callback);
                break;
            }
            case 3: {
                o9.p_2 callback = target;
                MainActivity.replyStatisticsLoadError(error, callback);
                break;
            }
            case 4: {
                o9.p_2 callback = target;
                MainActivity.replyPrepareUploadError(error, callback);
                break;
            }
            case 5: {
                o9.p_2 callback = target;
                MainActivity.replyStatisticsPdfError(error, callback);
                break;
            }
            case 6: {
                o9.p_2 callback = target;
                MainActivity.replyModelStatusError(error, callback);
                break;
            }
            case 7: {
                o9.p_2 callback = target;
                MainActivity.replyLiveFinishError(error, callback);
                break;
            }
            case 8: {
                o9.p_2 callback = target;
                MainActivity.replyThumbnailError(error, callback);
                break;
            }
            case 9: {
                o9.p_2 callback = target;
                MainActivity.replyAnalysisError(error, callback);
                break;
            }
            case 10: {
                o9.p_2 callback = target;
                MainActivity.replyModelInitError(error, callback);
                break;
            }
            case 11: {
                o9.p_2 callback = target;
                YuJianCourtCalibration.failResult(error, callback);
                break;
            }
            case 12: {
                o9.p_2 callback = target;
                YuJianPhoneRealtime.reportExecuteFailure(error, callback);
                break;
            }
            default: YuJianTrackNet.replyResult(error, target); break;
        }
    }

    /**
     * Takes target first, then error, the reverse of the two-argument constructor.
     */
    public ThrowableTask(o9.p_2 target, Throwable error, int kind) {
        this.kind = kind;
        this.target = target;
        this.error = error;
    }

}
