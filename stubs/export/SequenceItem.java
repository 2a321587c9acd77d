// Stand-in for media3 transformer's EditedMediaItem: one item of a sequence.
package export;

public class SequenceItem {
}
