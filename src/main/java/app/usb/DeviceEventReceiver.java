/*
 * Receives broadcasts for several unrelated owners; the kind code picks how the intent is handled
 * and what type the target is cast to. For a USB monitor it handles permission replies, device
 * attach and device detach, updating the monitor's permission cache and control blocks and posting
 * DeviceNotifyTask callbacks to the monitor's handler. Other kinds hand the broadcast to an
 * executor, post a changed integer to a handler, or pass a resolved audio route to the target.
 */
package app.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.os.Handler;

import androidx.media3.effect.a1_2;

import audio.AudioRouteUtil;

import core.HandlerHolder;

import exec.ExecutorHolder;

import format.AudioConfig;

import java.util.Objects;
import java.util.concurrent.Executor;

import state.FrameState;

import task.IntSetTask;

public final class DeviceEventReceiver extends BroadcastReceiver {
    /**
     * Chooses the branch in onReceive; 0, 1 and 2 have their own case, and any other value takes
     * the audio route path.
     */
    public final int kind;

    public final Object target;

    public DeviceEventReceiver(Object tag, int kind) {
        this.kind = kind;
        this.target = tag;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                UsbDevice d;
                // Events that arrive after destroy are logged and dropped before the action is
                // even read.
                if (((UsbMonitor) this.target).destroyed) {
                    android.util.Log.w("USBMonitor", "onReceive: USBMonitor already destroyed, ignoring event");
                    return;
                }
                String actionType = intent.getAction();
                android.util.Log.i("USBMonitor", "onReceive: action=" + actionType);
                // The permission action string comes from the monitor itself. The reply is handled
                // while holding the monitor's own lock, so the permission update and the connect
                // or cancel that follows run as one step against other code that locks the
                // monitor.
                if (((UsbMonitor) this.target).permissionAction.equals(actionType)) {
                    synchronized (this.target) {
                        // "device" and "permission" are the keys UsbManager uses for EXTRA_DEVICE
                        // and EXTRA_PERMISSION_GRANTED; a missing grant flag reads as false and is
                        // treated as a denial.
                        d = intent.getParcelableExtra("device");
                        if (d != null) {
                            boolean granted = intent.getBooleanExtra("permission", false);
                            android.util.Log.i("USBMonitor", "onReceive: USB_PERMISSION for device=" + d.getDeviceName() + ", VendorId=" + d.getVendorId() + ", ProductId=" + d.getProductId() + ", granted=" + granted);
                            ((UsbMonitor) this.target).updatePermission(d, granted);
                            if (granted) {
                                android.util.Log.i("USBMonitor", "onReceive: Permission granted, processing connection");
                                ((UsbMonitor) this.target).processConnect(d);
                            } else {
                                android.util.Log.w("USBMonitor", "onReceive: Permission denied, processing cancellation");
                                ((UsbMonitor) this.target).processCancel(d);
                            }
                        } else {
                            android.util.Log.e("USBMonitor", "onReceive: USB_PERMISSION with null device");
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(actionType)) {
                    d = intent.getParcelableExtra("device");
                    if (d != null) {
                        android.util.Log.i("USBMonitor", "onReceive: USB_DEVICE_ATTACHED for device=" + d.getDeviceName() + ", VendorId=" + d.getVendorId() + ", ProductId=" + d.getProductId());
                        // An attached device whose permission is already held goes straight to
                        // connect. Otherwise the listener is told through a kind 2
                        // DeviceNotifyTask, posted only while the monitor is alive and has a
                        // listener.
                        if (((UsbMonitor) this.target).hasPermission(d)) {
                            android.util.Log.i("USBMonitor", "onReceive: Already have permission for attached device, processing connection");
                            ((UsbMonitor) this.target).processConnect(d);
                        } else {
                            android.util.Log.i("USBMonitor", "onReceive: Processing device attachment");
                            UsbMonitor monitor = (UsbMonitor) this.target;
                            if (!monitor.destroyed) {
                                android.util.Log.v("USBMonitor", "processAttach:");
                                if (monitor.listener != null) {
                                    monitor.handler.post(new DeviceNotifyTask(monitor, d, 2));
                                }
                            }
                        }
                    } else {
                        android.util.Log.e("USBMonitor", "onReceive: USB_DEVICE_ATTACHED with null device");
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(actionType)) {
                    d = intent.getParcelableExtra("device");
                    if (d != null) {
                        android.util.Log.i("USBMonitor", "onReceive: USB_DEVICE_DETACHED for device=" + d.getDeviceName() + ", VendorId=" + d.getVendorId() + ", ProductId=" + d.getProductId());
                        // The device's control block is removed from the map and closed first;
                        // then its permission cache entry, keyed by deviceKey, is dropped under
                        // the cache lock.
                        UsbControlBlock ctrlBlock = ((UsbMonitor) this.target).ctrlBlocks.remove(d);
                        if (ctrlBlock != null) {
                            android.util.Log.i("USBMonitor", "onReceive: Closing control block for detached device");
                            ctrlBlock.close();
                        }
                        synchronized (((UsbMonitor) this.target).permissionCache) {
                            int key = UsbMonitor.deviceKey(d);
                            if (((UsbMonitor) this.target).permissionCache.get(key) != null) {
                                android.util.Log.i("USBMonitor", "onReceive: Removing detached device from permission cache");
                                ((UsbMonitor) this.target).permissionCache.remove(key);
                            }
                        }
                        android.util.Log.i("USBMonitor", "onReceive: Processing device detachment");
                        UsbMonitor monitor = (UsbMonitor) this.target;
                        // Detach listeners get a kind 3 DeviceNotifyTask, which runs through the
                        // default branch of DeviceNotifyTask.
                        if (!monitor.destroyed) {
                            android.util.Log.v("USBMonitor", "processDettach:");
                            if (monitor.listener != null) {
                                monitor.handler.post(new DeviceNotifyTask(monitor, d, 3));
                            }
                        }
                        return;
                    }
                    android.util.Log.e("USBMonitor", "onReceive: USB_DEVICE_DETACHED with null device");
                    return;
                }
                return;
            case 1:
                ((Executor) ((ExecutorHolder) this.target).executor).execute(new BroadcastDispatchTask(this, context, 14));
                return;
            case 2: {
                FrameState state = (FrameState) this.target;
                int current = state.currentValue();
                int previous = state.lastValue;
                HandlerHolder holder = state.holder;
                // Only a changed value is posted, as an IntSetTask, to the holder's handler.
                // lastValue is updated in either case, so the next broadcast compares against the
                // newest reading; for example, previous 3 and current 3 posts nothing, while
                // current 4 posts 4.
                if (!Objects.equals(current, previous)) {
                    ((Handler) holder.handler).post(new IntSetTask(current, 5, holder));
                }
                state.lastValue = current;
                return;
            }
            default:
                // The sticky intent delivered at registration is ignored. For later broadcasts the
                // route is resolved from the context, the intent and the target's j and i fields,
                // and the result is passed to a.
                if (!isInitialStickyBroadcast()) {
                    a1_2 sink = (a1_2) this.target;
                    sink.a(AudioRouteUtil.resolve(context, intent, (AudioConfig) sink.j, (AudioDeviceInfo) sink.i));
                }
                return;
        }
    }
}
