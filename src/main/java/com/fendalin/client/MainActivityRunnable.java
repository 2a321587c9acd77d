package com.fendalin.client;

import android.content.Intent;
import android.net.Uri;

import channel.ReplyCallback;

import db.ThreeArgFunction;

import java.util.Map;

import org.json.JSONObject;

public final class MainActivityRunnable implements Runnable {
    public final int kind;
    public final Object firstArg;
    public final Object secondArg;

    public MainActivityRunnable(MainActivity activity, ReplyCallback callback) {
        this.kind = 4;
        this.firstArg = activity;
        this.secondArg = callback;
    }

    public MainActivityRunnable(Object owner, Object argument, int kind) {
        this.kind = kind;
        this.secondArg = owner;
        this.firstArg = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.replyStatisticsJson((ReplyCallback) secondArg, (JSONObject) firstArg);
                return;
            case 1:
                MainActivity.emitProgress((MainActivity) secondArg, (JSONObject) firstArg);
                return;
            case 2:
                MainActivity.replyUriPath((ReplyCallback) secondArg, (Uri) firstArg);
                return;
            case 3:
                MainActivity.emitLiveProgress((MainActivity) secondArg, (Map) firstArg);
                return;
            case 4:
                MainActivity.queryLocalModelStatus((MainActivity) firstArg, (ReplyCallback) secondArg);
                return;
            case 5:
                MainActivity.replyBytes((ReplyCallback) secondArg, (byte[]) firstArg);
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
                YuJianMontage$start$2$8$2.finishWithError((YuJianMontage) secondArg, (Exception) firstArg);
                return;
            case 10:
                YuJianPhoneRealtime.processNativeFrame((YuJianPhoneRealtime) secondArg, (Map) firstArg);
                return;
            case 11:
                YuJianTrackNet.deliverToSink((YuJianTrackNet) secondArg, (Map) firstArg);
                return;
            case 12:
                YuJianUvcCameraView.startRealtimeProcessorTask((YuJianRealtimeProcessor) secondArg, (YuJianUvcCameraView) firstArg);
                return;
            default:
                YuJianUvcCameraView.finishRecordingTask((YuJianUvcCameraView) secondArg, (ThreeArgFunction) firstArg);
        }
    }
}
