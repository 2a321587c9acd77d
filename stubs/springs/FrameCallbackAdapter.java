// Stand-in for androidx.dynamicanimation's frame callback: runs the given task on the next frame.
package springs;

import android.view.Choreographer;

public class FrameCallbackAdapter implements Choreographer.FrameCallback {
    private final Runnable task;

    public FrameCallbackAdapter(Runnable task) {
        this.task = task;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        task.run();
    }
}
