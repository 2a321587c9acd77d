/*
 * Adapts one MainActivity to Kotlin's Function1 so a single class can stand in for five
 * one-argument callbacks. The kind fixed at construction picks which MainActivity static handler
 * receives the activity and the argument, and that handler's return value is passed back
 * unchanged.
 */
package com.fendalin.client;

import kotlin.jvm.functions.Function1;

import java.util.Map;

import org.json.JSONObject;

/** Single-argument MainActivity callback, dispatched by kind. */
public final class ActivityCallback implements Function1 {

    public final int kind;
    public final MainActivity activity;

    public ActivityCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        // Casts are unchecked: kind 0 needs a Map, kinds 1 to 3 a Boolean and any other kind a
        // JSONObject, else ClassCastException, or NullPointerException when a Boolean is null.
        switch (kind) {
            case 0: return MainActivity.forwardLiveProgress(activity, (Map) obj);
            case 1: return MainActivity.setPhoneRecordingActive(activity, ((Boolean) obj).booleanValue());
            case 2: return MainActivity.setCourtCalibrationActive(activity, ((Boolean) obj).booleanValue());
            case 3: return MainActivity.setUvcRecordingActive(activity, ((Boolean) obj).booleanValue());
            default: return MainActivity.postProgress(activity, (JSONObject) obj);
        }
    }

}
