package shared;

/**
 * Holds the frame size of the active phone recording. Both are 0 while no phone recording runs;
 * the recorder sets them when it starts and clears them when it ends, and
 * getActivePhoneRecordingResolution reads them.
 */
public final class CancelCheck {
    public static volatile int recordingWidth;
    public static volatile int recordingHeight;

    private CancelCheck() {
    }
}
