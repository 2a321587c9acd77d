/*
 * Lets one object act as a view matcher, a value consumer and a camera error callback, reading its
 * stored target differently for each role. Matching treats the target as an array of classes.
 * Consuming passes the value, as an export exception, to the target's error listener. Error
 * callbacks branch on kind: kinds 5 to 10 fail a void result with a fixed camera error, and any
 * other kind forwards the message to the camera controller's session events.
 */
package app.util;

import android.view.View;

import camera.CameraController;
import camera.CameraError;
import camera.ErrorCallback;
import camera.VoidResult;

import consumers.ValueConsumer;

import export.ErrorListener;
import export.ExportException;

import views.ViewMatcher;

public final class CallbackAdapter implements ViewMatcher, ValueConsumer, ErrorCallback {
    public final int kind;
    public final Object target;

    public CallbackAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean matches(View view) {
        // Returns true at the first class the view is an instance of; an empty array matches
        // nothing.
        for (Class cls : (Class[]) target) {
            if (cls.isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void accept(Object value) {
        ((ErrorListener) target).onError((ExportException) value);
    }

    @Override
    public final void onError(String message) {
        Object target = this.target;
        switch (kind) {
            // The incoming message is dropped in these branches; each sends its own fixed code and
            // text.
            case 5:
                ((VoidResult) target).error(new CameraError("setExposurePointFailed", "Could not set exposure point.", null));
                return;
            case 6:
                ((VoidResult) target).error(new CameraError("setZoomLevelFailed", "Could not set zoom level.", null));
                return;
            case 7:
                ((VoidResult) target).error(new CameraError("setFocusPointFailed", "Could not set focus point.", null));
                return;
            case 8:
                ((VoidResult) target).error(new CameraError("setExposureOffsetFailed", "Could not set exposure offset.", null));
                return;
            case 9:
                ((VoidResult) target).error(new CameraError("setExposureModeFailed", "Could not set exposure mode.", null));
                return;
            case 10:
                ((VoidResult) target).error(new CameraError("setFlashModeFailed", "Could not set flash mode.", null));
                return;
            default:
                ((CameraController) target).session.events.sendError(message);
        }
    }
}
