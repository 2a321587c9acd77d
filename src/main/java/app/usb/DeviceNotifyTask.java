/*
 * Runs one USB monitor callback on the thread of the handler it is posted to, with the kind code
 * choosing which one: handle a device, notify the listener of a cancelled request or of an attach,
 * or take the detach path. The detach path logs the device and, for a known or allowed device,
 * posts a CameraTask to a handler obtained from the listener.
 */
package app.usb;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.util.Log;

import androidx.media3.effect.n;

import camera.CameraTask;

import com.fendalin.client.YuJianUvcCameraView;

import support.Utils;

public final class DeviceNotifyTask implements Runnable {
    /**
     * 0 handles the device, 1 and 2 call listener methods, and any other value (the receiver posts
     * 3 on detach) runs the camera detach branch.
     */
    public final int kind;

    public final UsbMonitor monitor;

    public final UsbDevice device;

    public DeviceNotifyTask(UsbMonitor monitor, UsbDevice device, int type) {
        this.kind = type;
        this.monitor = monitor;
        this.device = device;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.monitor.handleDevice(this.device);
                return;
            case 1:
                this.monitor.listener.X(this.device);
                Log.i("USBMonitor", "processCancel: Listener notified");
                return;
            case 2:
                this.monitor.listener.W(this.device);
                return;
            default:
                n listener = this.monitor.listener;
                UsbDevice device = this.device;
                Log.i("MultiCameraClient", "detach device name/pid/vid:" + device.getDeviceName() + "&" + Integer.valueOf(device.getProductId()) + "&" + Integer.valueOf(device.getVendorId()) + " ");
                // Only devices that are known, or allowed by the listener's b field, reach the
                // camera view; others are only logged.
                if (Utils.isKnownDevice(device) || Utils.isAllowedDevice(listener.b, device)) {
                    Handler handler = listener.c.handlerSource.getValue();
                    YuJianUvcCameraView view = (YuJianUvcCameraView) listener.d;
                    handler.post(new CameraTask(view, device, 0));
                }
                return;
        }
    }
}
