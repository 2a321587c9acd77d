// Stand-in for AUSBC's USBMonitor.UsbControlBlock: the open connection to one permitted USB
// device. Closing it reports the disconnection to the monitor's listener.
package app.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public final class UsbControlBlock {
    private final UsbMonitor monitor;
    public final UsbDevice device;
    private UsbDeviceConnection connection;

    public UsbControlBlock(UsbMonitor monitor, UsbDevice device) {
        this.monitor = monitor;
        this.device = device;
        this.connection = monitor.usbManager.openDevice(device);
    }

    public synchronized void close() {
        if (connection == null) return;
        connection.close();
        connection = null;
        if (monitor.listener != null) {
            monitor.listener.onDisconnect(device, this);
        }
        monitor.ctrlBlocks.remove(device);
    }
}
