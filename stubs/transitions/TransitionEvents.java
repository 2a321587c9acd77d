// Stand-in for androidx.transition's Transition.TransitionNotification constants.
package transitions;

import events.EventKind;

public final class TransitionEvents {
    public static final EventKind END = (listener, transition, isReverse) -> listener.onTransitionEnd(transition, isReverse);

    private TransitionEvents() {
    }
}
