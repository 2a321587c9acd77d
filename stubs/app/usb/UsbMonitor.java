// Stand-in for AUSBC's USBMonitor: watches USB devices through UsbManager, asks for permission
// with a broadcast PendingIntent, and reports attach, connect and cancel to its listener. Its
// broadcast receiver is app.usb.DeviceEventReceiver (kind 0), its device poll
// app.usb.BackgroundTask (kind 0); listener callbacks run on its "USBMonitor" handler thread.
package app.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import androidx.media3.effect.n;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public final class UsbMonitor {
    public final String permissionAction = "com.serenegiant.USB_PERMISSION." + hashCode();
    public final WeakReference<Context> weakContext;
    public final UsbManager usbManager;
    public final n listener;
    public final Handler handler;
    public final DeviceEventReceiver receiver = new DeviceEventReceiver(this, 0);
    public final BackgroundTask deviceCheck = new BackgroundTask(this, 0);
    /** Device key -> device, for the devices known to have permission. */
    public final SparseArray<WeakReference<UsbDevice>> permissionCache = new SparseArray<>();
    public final ConcurrentHashMap<UsbDevice, UsbControlBlock> ctrlBlocks = new ConcurrentHashMap<>();
    public PendingIntent permissionIntent;
    public volatile boolean destroyed;
    public int deviceCount;

    public UsbMonitor(Context context, n listener) {
        this.weakContext = new WeakReference<>(context);
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
        HandlerThread thread = new HandlerThread("USBMonitor");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    public static int deviceKey(UsbDevice device) {
        return (device.getDeviceName() + "#" + device.getVendorId() + "#" + device.getProductId()).hashCode();
    }

    public boolean isRegistered() {
        return !destroyed && permissionIntent != null;
    }

    public ArrayList<UsbDevice> getDeviceList() {
        return new ArrayList<>(usbManager.getDeviceList().values());
    }

    public boolean hasPermission(UsbDevice device) {
        if (destroyed) {
            throw new IllegalStateException("already destroyed");
        }
        return updatePermission(device, device != null && usbManager.hasPermission(device));
    }

    public boolean updatePermission(UsbDevice device, boolean granted) {
        int key = deviceKey(device);
        synchronized (permissionCache) {
            if (!granted) {
                permissionCache.remove(key);
            } else if (permissionCache.get(key) == null) {
                permissionCache.put(key, new WeakReference<>(device));
            }
        }
        return granted;
    }

    /** Connects at once when permission is already held; otherwise asks the user. */
    public synchronized void requestPermission(UsbDevice device) {
        if (!isRegistered() || device == null) {
            processCancel(device);
        } else if (usbManager.hasPermission(device)) {
            processConnect(device);
        } else {
            try {
                usbManager.requestPermission(device, permissionIntent);
            } catch (RuntimeException error) {
                processCancel(device);
            }
        }
    }

    public void processConnect(UsbDevice device) {
        if (destroyed) return;
        updatePermission(device, true);
        handler.post(new DeviceNotifyTask(this, device, 0));
    }

    public void processCancel(UsbDevice device) {
        if (destroyed) return;
        if (device != null) updatePermission(device, false);
        if (listener != null) {
            handler.post(new DeviceNotifyTask(this, device, 1));
        }
    }

    /** Opens (or reuses) the device's control block and reports the connection. */
    public void handleDevice(UsbDevice device) {
        UsbControlBlock ctrlBlock = ctrlBlocks.get(device);
        boolean createNew = ctrlBlock == null;
        if (createNew) {
            ctrlBlock = new UsbControlBlock(this, device);
            ctrlBlocks.put(device, ctrlBlock);
        }
        if (listener != null) {
            listener.onConnect(device, ctrlBlock, createNew);
        }
    }

    public synchronized void unregister() {
        deviceCount = 0;
        if (!destroyed) {
            handler.removeCallbacks(deviceCheck);
        }
        if (permissionIntent != null) {
            Context context = weakContext.get();
            try {
                if (context != null) context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException notRegistered) {
                // Never registered: nothing to undo.
            }
            permissionIntent = null;
        }
    }

    public synchronized void destroy() {
        unregister();
        if (!destroyed) {
            destroyed = true;
            for (UsbControlBlock ctrlBlock : new ArrayList<>(ctrlBlocks.values())) {
                ctrlBlock.close();
            }
            ctrlBlocks.clear();
            handler.getLooper().quitSafely();
        }
    }
}
