// Stand-in for a call posted to run later (made-up name action.DeferredCall).
package action;

public interface DeferredCall {
    void invoke();
}
