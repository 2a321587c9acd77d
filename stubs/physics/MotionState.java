// Stand-in for androidx.dynamicanimation's MassState: a value and its velocity.
package physics;

public class MotionState {
    public final float value;
    public final float velocity;

    public MotionState(float value, float velocity) {
        this.value = value;
        this.velocity = velocity;
    }
}
