// Stand-in for media3 transformer's MuxerWrapper watchdog: how long the muxer may go without a
// written sample, and whom to tell when it does.
package export;

public class MuxerController {
    public final long maxDelayMs;
    public final FailureHandler failureHandler;

    public MuxerController(long maxDelayMs, FailureHandler failureHandler) {
        this.maxDelayMs = maxDelayMs;
        this.failureHandler = failureHandler;
    }
}
