// Stand-in for androidx.transition's seek controller: the transition being seeked, its play time
// and the callback run when a seek is reset.
package transitions;

public class SeekController {
    public final TransitionGroup transition;
    public long playTime;
    public androidx.fragment.app.o_2 resetCallback;

    public SeekController(TransitionGroup transition) {
        this.transition = transition;
    }
}
