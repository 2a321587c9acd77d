// Stand-in for androidx.core AutoScrollHelper's ClampedScroller: the ramp-up/ramp-down of an
// auto-scroll and its velocity.
package scroll;

public class ScrollRamp {
    public int rampUpDuration = 500;
    public int rampDownDuration = 500;
    public long startTime = Long.MIN_VALUE;
    public long stopTime = -1;
    public long deltaTime;
    public float stopValue;
    public float velocity;

    /** 0..0.5 while ramping up, then up to 1 while ramping down after a stop. */
    public float valueAt(long currentTime) {
        if (currentTime < startTime) return 0f;
        if (stopTime < 0 || currentTime < stopTime) {
            return 0.5f * Math.max(0f, Math.min(1f, (currentTime - startTime) / (float) rampUpDuration));
        }
        return (1 - stopValue) + stopValue * Math.max(0f, Math.min(1f, (currentTime - stopTime) / (float) rampDownDuration));
    }
}
