// Stand-in for AUSBC's MultiCameraClient (obfuscated k8.e_2): owns the USB monitor whose device
// listener reports UVC devices, their permission and connection to the device callback on the
// main thread.
package k8;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.effect.n;

import app.usb.UsbMonitor;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class e_2 {
    /** The USB monitor. */
    public final UsbMonitor a;
    /** The main-thread handler the device listener posts the callbacks to. */
    public final Lazy<Handler> handlerSource = LazyKt.lazy(() -> new Handler(Looper.getMainLooper()));

    public e_2(Context context, l8.d_2 callback) {
        a = new UsbMonitor(context, new n(context, this, callback));
    }

    /** True while the monitor is registered. */
    public boolean b() {
        return a.isRegistered();
    }

    /** Destroys the monitor. */
    public void a() {
        a.destroy();
    }
}
