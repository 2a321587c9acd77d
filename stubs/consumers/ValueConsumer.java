// Stand-in for a one-value consumer (media3 Consumer, made-up name consumers.ValueConsumer).
package consumers;

public interface ValueConsumer {
    void accept(Object value);
}
