// Stand-in for media3 StreamVolumeManager's posted volume update: stores the new volume.
package task;

import core.HandlerHolder;

public final class IntSetTask implements Runnable {
    public final int value;
    public final int kind;
    public final HandlerHolder holder;

    public IntSetTask(int value, int kind, HandlerHolder holder) {
        this.value = value;
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.value = value;
    }
}
