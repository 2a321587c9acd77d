// Stand-in for media3 transformer's SequenceAssetLoader item switch: the sequence it moves on and
// the summed duration of the items it has finished.
package export;

public class LoaderSwitcher {
    public final SequenceLoader sequence;
    public long totalDuration;

    public LoaderSwitcher(SequenceLoader sequence) {
        this.sequence = sequence;
    }
}
