/*
 * Runnable that carries two untyped arguments and, on run, hands them to one of fourteen static
 * routines across the activity, PDF, calibration, montage, realtime, track and camera classes,
 * selected by kind. secondArg usually holds the receiver or result callback and firstArg the
 * payload. The casts in run must match how the object was built, or a ClassCastException is thrown
 * when it runs.
 */
package com.fendalin.client;

import android.content.Intent;
import android.net.Uri;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function3;

import java.util.Map;

import org.json.JSONObject;

public final class MainActivityRunnable implements Runnable {
    public final int kind;
    public final Object firstArg;
    public final Object secondArg;

    /**
     * Fixes kind 4 and stores the activity in firstArg and the callback in secondArg, the reverse
     * of the general layout, matching the argument roles of queryLocalModelStatus.
     */
    public MainActivityRunnable(MainActivity activity, MethodChannel.Result callback) {
        this.kind = 4;
        this.firstArg = activity;
        this.secondArg = callback;
    }

    /**
     * owner goes to secondArg and argument to firstArg, so callers pass the receiver first.
     */
    public MainActivityRunnable(Object owner, Object argument, int kind) {
        this.kind = kind;
        this.secondArg = owner;
        this.firstArg = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Kinds 0, 2 and 5 answer a Flutter result with JSON, a URI path or a byte array.
                MainActivity.replyStatisticsJson((MethodChannel.Result) secondArg, (JSONObject) firstArg);
                return;
            case 1:
                // Kinds 1 and 3 push progress from the activity, as JSON or as a map.
                MainActivity.emitProgress((MainActivity) secondArg, (JSONObject) firstArg);
                return;
            case 2:
                MainActivity.replyUriPath((MethodChannel.Result) secondArg, (Uri) firstArg);
                return;
            case 3:
                MainActivity.emitLiveProgress((MainActivity) secondArg, (Map) firstArg);
                return;
            case 4:
                MainActivity.queryLocalModelStatus((MainActivity) firstArg, (MethodChannel.Result) secondArg);
                return;
            case 5:
                MainActivity.replyBytes((MethodChannel.Result) secondArg, (byte[]) firstArg);
                return;
            case 6:
                RallyStatisticsPdf.startShareChooser((RallyStatisticsPdf) secondArg, (Intent) firstArg);
                return;
            case 7:
                YuJianCourtCalibration.deliverError((YuJianCourtCalibration) secondArg, (Throwable) firstArg);
                return;
            case 8:
                YuJianCourtCalibration.deliverResult((YuJianCourtCalibration) secondArg, (Map) firstArg);
                return;
            case 9:
                YuJianMontage.finishWithError((YuJianMontage) secondArg, (Exception) firstArg);
                return;
            case 10:
                YuJianPhoneRealtime.processNativeFrame((YuJianPhoneRealtime) secondArg, (Map) firstArg);
                return;
            case 11:
                YuJianTrackNet.deliverToSink((YuJianTrackNet) secondArg, (Map) firstArg);
                return;
            case 12:
                // Kind 12 is the only routine whose receiver is a realtime processor and whose
                // payload is the camera view.
                YuJianUvcCameraView.startRealtimeProcessorTask((YuJianRealtimeProcessor) secondArg, (YuJianUvcCameraView) firstArg);
                return;
            // Every kind above 12 ends up here, finishing a recording with the stored
            // three-argument callback.
            default:
                YuJianUvcCameraView.finishRecordingTask((YuJianUvcCameraView) secondArg, (Function3) firstArg);
        }
    }
}
