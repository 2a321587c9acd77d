// Stand-in for androidx.dynamicanimation's SpringAnimation state: value and velocity of one spring,
// its bounds and end listeners; applyValue writes the value to the animated property.
package springs;

import java.util.ArrayList;

public abstract class SpringMotion {
    private static final ThreadLocal<FrameScheduler> SCHEDULER = ThreadLocal.withInitial(FrameScheduler::new);

    public final SpringForce spring;
    public final ArrayList<Object> endListeners = new ArrayList<>();
    public float value;
    public float velocity;
    public float minValue = -Float.MAX_VALUE;
    public float maxValue = Float.MAX_VALUE;
    /** Float.MAX_VALUE while no new final position is waiting. */
    public float pendingPosition = Float.MAX_VALUE;
    public long lastFrameTime;
    public boolean skipToEnd;
    public boolean running;
    public boolean started;

    protected SpringMotion(SpringForce spring) {
        this.spring = spring;
    }

    /** The calling thread's animation handler. */
    public static FrameScheduler scheduler() {
        return SCHEDULER.get();
    }

    public abstract void applyValue(float value);
}
