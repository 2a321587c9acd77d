// Stand-in for a posted task holding the object it works on (made-up name export.HandlerHolder).
package export;

public class HandlerHolder {
    public final Object handler;

    public HandlerHolder(Object handler) {
        this.handler = handler;
    }
}
