// Stand-in for media3 NetworkTypeObserver's posted broadcast handling: kind 14 makes the observer
// that registered the receiver re-read the network type.
package app.usb;

import android.content.Context;

import exec.ExecutorHolder;

public final class BroadcastDispatchTask implements Runnable {
    public final DeviceEventReceiver receiver;
    public final Context context;
    public final int kind;

    public BroadcastDispatchTask(DeviceEventReceiver receiver, Context context, int kind) {
        this.receiver = receiver;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        ((ExecutorHolder) receiver.target).update(context);
    }
}
