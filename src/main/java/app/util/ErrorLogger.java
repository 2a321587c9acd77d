/*
 * Forwards each reported throwable to a static LottieAnimationView helper.
 */
package app.util;

import com.airbnb.lottie.LottieAnimationView;

public final class ErrorLogger implements ResultListener<Throwable> {
    @Override
    public final void onResult(Throwable result) {
        LottieAnimationView.b(result);
    }
}
