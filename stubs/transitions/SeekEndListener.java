// Stand-in for the spring end listener of androidx.transition's seek controller.
package transitions;

public class SeekEndListener {
    public final SeekController controller;

    public SeekEndListener(SeekController controller) {
        this.controller = controller;
    }
}
