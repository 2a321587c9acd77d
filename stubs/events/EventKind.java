// Stand-in for androidx.transition's Transition.TransitionNotification: which listener callback an
// event calls.
package events;

import transitions.TransitionNode;

public interface EventKind {
    void notify(TransitionNode.Listener listener, TransitionNode transition, boolean isReverse);
}
