// Stand-in for lottie's LottieAnimationView: an ImageView showing a composition, with a fallback
// image and a failure listener for failed loads.
package com.airbnb.lottie;

import android.content.Context;
import android.widget.ImageView;

import app.util.Composition;
import app.util.ErrorLogger;
import app.util.ResultListener;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.channels.ClosedChannelException;

public class LottieAnimationView extends ImageView {
    public static final ResultListener<Throwable> DEFAULT_FAILURE_LISTENER = new ErrorLogger();

    public int fallbackResource;
    public ResultListener<Throwable> failureListener;
    public Composition composition;

    public LottieAnimationView(Context context) {
        super(context);
    }

    /** Default failure handling: network failures are logged, anything else is a parse error. */
    public static void b(Throwable error) {
        if (error instanceof SocketException || error instanceof ClosedChannelException
                || error instanceof InterruptedIOException || error instanceof ProtocolException
                || error instanceof UnknownHostException || error instanceof UnknownServiceException) {
            android.util.Log.w("LOTTIE", "Unable to load composition.", error);
            return;
        }
        throw new IllegalStateException("Unable to parse composition", error);
    }

    public void setComposition(Composition composition) {
        this.composition = composition;
        requestLayout();
        invalidate();
    }
}
