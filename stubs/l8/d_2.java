// Stand-in for AUSBC's IDeviceConnectCallBack (obfuscated l8.d_2): USB camera attach, permission
// and connection events, delivered on the main thread.
package l8;

import android.hardware.usb.UsbDevice;

import app.usb.UsbControlBlock;

public interface d_2 {
    void onAttachDev(UsbDevice device);

    void onDetachDec(UsbDevice device);

    void onConnectDev(UsbDevice device, UsbControlBlock ctrlBlock);

    void onDisConnectDec(UsbDevice device, UsbControlBlock ctrlBlock);

    void onCancelDev(UsbDevice device);
}
