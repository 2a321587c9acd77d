// Stand-in for AUSBC's AudioProcess pump: the raw source it reads, the running and recording
// flags, and the preview, encode and record queues it fills (the first three lazily created).
package capture;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Lazy;
import kotlin.LazyKt;

import source.RawSource;

public class RawDataPump {
    public final RawSource source;
    public final Lazy<ConcurrentLinkedQueue<Object>> encodeQueueHolder = LazyKt.lazy(ConcurrentLinkedQueue::new);
    public final Lazy<ConcurrentLinkedQueue<Object>> previewQueueHolder = LazyKt.lazy(ConcurrentLinkedQueue::new);
    public final Lazy<AtomicBoolean> runningHolder = LazyKt.lazy(() -> new AtomicBoolean(false));
    public final ConcurrentLinkedQueue<Object> recordQueue = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean recording = new AtomicBoolean(false);

    public RawDataPump(RawSource source) {
        this.source = source;
    }

    public AtomicBoolean recordingFlag() {
        return recording;
    }
}
