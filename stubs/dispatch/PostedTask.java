// Stand-in for the USB monitor's posted attach notice (a lambda class of the UVC camera library):
// the device poll (app.usb.BackgroundTask kind 0) posts it with kind 2 to tell the monitor's
// listener that device is attached, as app.usb.DeviceNotifyTask kind 2 does. No other kind is
// posted, and the flag is not read.
package dispatch;

import android.hardware.usb.UsbDevice;

import app.usb.BackgroundTask;
import app.usb.DeviceNotifyTask;
import app.usb.UsbMonitor;

public final class PostedTask implements Runnable {
    public final BackgroundTask poll;
    public final UsbDevice device;

    public PostedTask(int kind, BackgroundTask poll, UsbDevice device, boolean flag) {
        this.poll = poll;
        this.device = device;
    }

    @Override
    public void run() {
        new DeviceNotifyTask((UsbMonitor) poll.target, device, 2).run();
    }
}
