// Stand-in for the obfuscated androidx.media3.effect.n, which here is AUSBC MultiCameraClient's
// USBMonitor.OnDeviceConnectListener: it hands each USB event to the client's device callback on
// the client's main-thread handler. b is the context, c the client, d the callback.
package androidx.media3.effect;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.util.Log;

import app.usb.UsbControlBlock;

import support.Utils;

public final class n {
    public final Context b;
    public final k8.e_2 c;
    public final l8.d_2 d;

    public n(Context context, k8.e_2 client, l8.d_2 callback) {
        this.b = context;
        this.c = client;
        this.d = callback;
    }

    private Handler mainHandler() {
        return c.handlerSource.getValue();
    }

    /** Attach: only USB cameras and devices the filter allows are reported. */
    public void W(UsbDevice device) {
        if (device == null) return;
        Log.i("MultiCameraClient", "attach device name/pid/vid:" + device.getDeviceName() + "&" + device.getProductId() + "&" + device.getVendorId() + " ");
        if (Utils.isKnownDevice(device) || Utils.isAllowedDevice(b, device)) {
            mainHandler().post(() -> d.onAttachDev(device));
        }
    }

    /** Permission refused or cancelled. */
    public void X(UsbDevice device) {
        mainHandler().post(() -> d.onCancelDev(device));
    }

    public void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew) {
        if (device == null || ctrlBlock == null) return;
        mainHandler().post(() -> d.onConnectDev(device, ctrlBlock));
    }

    public void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock) {
        mainHandler().post(() -> d.onDisConnectDec(device, ctrlBlock));
    }
}
