// Stand-in for two posted camera tasks under one made-up name: AUSBC MultiCameraClient's detach
// report (kind 0: the device callback is told the device left) and the Flutter camera plugin's
// background worker thread (worker), which the code starts.
package camera;

import android.hardware.usb.UsbDevice;
import android.os.HandlerThread;

public final class CameraTask implements Runnable {
    public final Object target;
    public final UsbDevice device;
    public final int kind;
    public final HandlerThread worker = new HandlerThread("CameraBackground");

    public CameraTask(Object target, UsbDevice device, int kind) {
        this.target = target;
        this.device = device;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            ((l8.d_2) target).onDetachDec(device);
        }
    }
}
