/*
 * Delivers a load outcome to a LottieAnimationView held only through a weak reference, so the
 * listener does not keep the view alive and a collected view drops the result. Kind 0 treats the
 * value as a failure; every other kind treats it as a composition to set on the view.
 */
package app.util;

import com.airbnb.lottie.LottieAnimationView;

import java.lang.ref.WeakReference;

public final class WeakViewListener implements ResultListener {
    public final WeakReference viewRef;
    public final int kind;

    public WeakViewListener(LottieAnimationView view, int kind) {
        this.kind = kind;
        // Both branches build the same weak reference, so kind matters only in onResult.
        switch (kind) {
            case 1:
                this.viewRef = new WeakReference(view);
                break;
            default:
                this.viewRef = new WeakReference(view);
                break;
        }
    }

    @Override
    public final void onResult(Object obj) {
        switch (kind) {
            case 0:
                final Throwable th = (Throwable) obj;
                LottieAnimationView failedView = (LottieAnimationView) this.viewRef.get();
                if (failedView != null) {
                    // A zero fallback resource leaves the image unchanged. The failure still goes
                    // to the view's own listener, or to the default one when none is set.
                    if (failedView.fallbackResource != 0) {
                        failedView.setImageResource(failedView.fallbackResource);
                    }
                    (failedView.failureListener == null ? LottieAnimationView.DEFAULT_FAILURE_LISTENER : failedView.failureListener).onResult(th);
                    return;
                }
                return;
            default:
                Composition composition = (Composition) obj;
                LottieAnimationView view = (LottieAnimationView) this.viewRef.get();
                if (view != null) {
                    view.setComposition(composition);
                    return;
                }
                return;
        }
    }
}
