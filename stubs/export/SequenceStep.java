// Stand-in for a step media3 transformer posts to its sequence loader's thread.
package export;

public interface SequenceStep {
    void execute();
}
