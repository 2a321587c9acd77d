/*
 * Implements Flutter's MethodCallHandler for MainActivity so one class can serve several method
 * channels. Kind 0 sends calls to the media handler, kind 1 to the commerce handler and any other
 * kind to APK installation, each getting the activity, the call and the result to answer.
 */
package com.fendalin.client;

/** Routes incoming calls to the matching MainActivity handler. */
public final class ActivityListener implements io.flutter.plugin.common.MethodChannel.MethodCallHandler {

    public final int kind;
    public final MainActivity activity;

    public ActivityListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(io.flutter.plugin.common.MethodCall call, io.flutter.plugin.common.MethodChannel.Result target) {
        switch (kind) {
            case 0: MainActivity.handleMediaCall(activity, call, target); break;
            case 1: MainActivity.handleCommerceCall(activity, call, target); break;
            default: MainActivity.handleInstallApk(activity, call, target); break;
        }
    }
}
