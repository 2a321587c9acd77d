// Stand-in for androidx.dynamicanimation's AnimationHandler: the running spring animations of one
// thread, advanced once per Choreographer frame by app.util.TaskRunner kind 3 (frameRunnable).
package springs;

import android.view.Choreographer;

import app.util.TaskRunner;

import maps.TimedMap;

import refs.Holder;

import java.util.ArrayList;

public class FrameScheduler {
    /** The frame callback dispatcher; its scheduler is this handler. */
    public final Dispatcher parent = new Dispatcher(this);
    public final ArrayList<Object> callbacks = new ArrayList<>();
    /** Animation -> uptime (ms) before which it does not start. */
    public final TimedMap delayedStarts = new TimedMap();
    public final Holder choreographerHolder = new Holder(Choreographer.getInstance());
    public final Holder scaleListenerHolder = new Holder(null);
    public final TaskRunner frameRunnable = new TaskRunner(this, 3);
    public float durationScale = 1.0F;
    public boolean listDirty;

    public static final class Dispatcher {
        public final Object scheduler;

        Dispatcher(FrameScheduler scheduler) {
            this.scheduler = scheduler;
        }
    }
}
