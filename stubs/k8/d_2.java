// Stand-in for AUSBC's MultiCameraClient.ICamera (obfuscated k8.d_2): the camera of one USB device.
package k8;

import android.hardware.usb.UsbDevice;
import android.os.Handler;

import com.jiangdg.ausbc.camera.bean.PreviewSize;

import java.util.List;

public abstract class d_2 {
    /** The USB device this camera belongs to. */
    public final UsbDevice b;
    /** The camera thread's handler: 1 opens, 2 closes, 4 starts a capture, 5 stops it. */
    public Handler n;
    /** True while the camera is open and delivering preview frames. */
    public volatile boolean o;

    protected d_2(UsbDevice device) {
        b = device;
    }

    /** Closes the camera. */
    public abstract void c();

    /** The preview sizes the camera supports. */
    public abstract List<PreviewSize> d();

    /** True while a video capture is running. */
    public abstract boolean i();
}
