// Stand-in for okio's Buffer (made-up name buffers.Buffer); the code only creates an empty one.
package buffers;

public final class Buffer {
}
