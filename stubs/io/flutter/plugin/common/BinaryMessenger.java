// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger. Messages stay Java objects in
// the one process (no binary codec): method calls reach the handler a MethodChannel registered,
// and replies come back through a MethodChannel.Result.
//
// How the runner that plays the Dart side uses it (engine = activity.getFlutterEngine(),
// messenger = engine.getDartExecutor()); call these on the main (UI) thread, as Flutter does:
//   messenger.send(channel, method, arguments, result)   Dart -> platform method call; exactly one
//       of result.success / error / notImplemented is called, now or later from a posted task.
//       An unknown channel answers notImplemented; a RuntimeException from the handler answers
//       error("error", message, stack trace), as MethodChannel does in Flutter.
//   messenger.listen(eventChannel, arguments, sink)       Dart starts listening on an EventChannel;
//       events arrive on sink.success / error / endOfStream until cancel(eventChannel, arguments).
//   messenger.getEventChannels()                          names of every registered EventChannel.
//   messenger.setDartMethodHandler(channel, handler)      answers platform -> Dart invokeMethod
//       calls on channel (without one they answer notImplemented).
package io.flutter.plugin.common;

import java.util.Set;

public interface BinaryMessenger {
    /** Registers (or, with null, removes) the platform handler of a method channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Registers (or, with null, removes) the platform stream handler of an event channel. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** Platform -> Dart: delivers a call to the Dart-side handler of channel. */
    void invokeDart(String channel, MethodCall call, MethodChannel.Result callback);

    /** Dart side: answers the platform's invokeMethod calls on channel. */
    void setDartMethodHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Dart side: sends a method call to the platform handler of channel. */
    void send(String channel, String method, Object arguments, MethodChannel.Result result);

    /** Dart side: listens on an event channel; a second listen cancels the first stream. */
    void listen(String channel, Object arguments, EventChannel.EventSink events);

    /** Dart side: stops listening on an event channel. */
    void cancel(String channel, Object arguments);

    /** Dart side: the names of the event channels the platform has registered. */
    Set<String> getEventChannels();
}
