// Stand-in for androidx.transition's Transition: its listeners and the transition it was cloned
// from (sourceNode).
package transitions;

import events.EventKind;

import java.util.ArrayList;

public class TransitionNode {
    public final ArrayList<Listener> listeners = new ArrayList<>();
    public TransitionNode sourceNode;

    public void notifyListeners(TransitionNode transition, EventKind event, boolean isReverse) {
        for (Listener listener : new ArrayList<>(listeners)) {
            event.notify(listener, transition, isReverse);
        }
    }

    public interface Listener {
        void onTransitionEnd(TransitionNode transition, boolean isReverse);
    }
}
