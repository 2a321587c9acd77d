// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor: the engine's in-process
// BinaryMessenger (see BinaryMessenger for how the Dart-side runner uses it).
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, ActiveSink> activeSinks = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) platformHandlers.remove(channel); else platformHandlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel); else streamHandlers.put(channel, handler);
    }

    @Override
    public void invokeDart(String channel, MethodCall call, MethodChannel.Result callback) {
        MethodChannel.Result reply = new OnceResult(callback);
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler == null) reply.notImplemented(); else handler.onMethodCall(call, reply);
    }

    @Override
    public void setDartMethodHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) dartHandlers.remove(channel); else dartHandlers.put(channel, handler);
    }

    @Override
    public void send(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.Result reply = new OnceResult(result);
        MethodChannel.MethodCallHandler handler = platformHandlers.get(channel);
        if (handler == null) reply.notImplemented(); else handler.onMethodCall(new MethodCall(method, arguments), reply);
    }

    @Override
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            events.error("error", "No stream handler on " + channel, null);
            return;
        }
        ActiveSink previous = activeSinks.remove(channel);
        if (previous != null) {
            // As in Flutter, a new listen first cancels the stream already open.
            previous.ended.set(true);
            // Flutter catches and logs a RuntimeException from this onCancel and still opens the
            // new stream; here it propagates out of listen with the old sink already dropped.
            handler.onCancel(null);
        }
        ActiveSink sink = new ActiveSink(events);
        activeSinks.put(channel, sink);
        try {
            handler.onListen(arguments, sink);
        } catch (RuntimeException error) {
            Log.e(TAG, "Failed to open event stream " + channel, error);
            activeSinks.remove(channel, sink);
            events.error("error", error.getMessage(), null);
        }
    }

    @Override
    public void cancel(String channel, Object arguments) {
        ActiveSink sink = activeSinks.remove(channel);
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        // Unlike Flutter, which replies success after onCancel, turns a RuntimeException from it
        // into an error reply and answers a cancel with no open stream with the error "No active
        // stream to cancel", this stub sends no reply, lets the exception propagate and ignores a
        // stream that is not open.
        if (sink == null || handler == null) return;
        sink.ended.set(true);
        handler.onCancel(arguments);
    }

    @Override
    public Set<String> getEventChannels() {
        return new TreeSet<>(streamHandlers.keySet());
    }

    /** A reply may be sent once, as Flutter's reply object enforces. */
    private static final class OnceResult implements MethodChannel.Result {
        private final MethodChannel.Result target;
        private final AtomicBoolean done = new AtomicBoolean();

        OnceResult(MethodChannel.Result target) {
            this.target = target;
        }

        private void claim() {
            if (!done.compareAndSet(false, true)) throw new IllegalStateException("Reply already submitted");
        }

        @Override
        public void success(Object result) {
            claim();
            if (target != null) target.success(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            claim();
            if (target != null) target.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            claim();
            if (target != null) target.notImplemented();
        }
    }

    /** Drops events once its stream was cancelled, replaced or ended, as Flutter's sink does. */
    private static final class ActiveSink implements EventChannel.EventSink {
        private final EventChannel.EventSink target;
        private final AtomicBoolean ended = new AtomicBoolean();

        ActiveSink(EventChannel.EventSink target) {
            this.target = target;
        }

        @Override
        public void success(Object event) {
            if (!ended.get()) target.success(event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (!ended.get()) target.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void endOfStream() {
            if (ended.compareAndSet(false, true)) target.endOfStream();
        }
    }
}
