// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel (+ Result, MethodCallHandler):
// a named channel on the in-process BinaryMessenger; arguments and replies stay Java objects.
package io.flutter.plugin.common;

import android.util.Log;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** As in Flutter, a RuntimeException thrown by the handler is answered as error "error". */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler == null ? null : (call, result) -> {
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException error) {
                Log.e("MethodChannel#" + name, "Failed to handle method call", error);
                result.error("error", error.getMessage(), Log.getStackTraceString(error));
            }
        });
    }

    /** Platform -> Dart call; callback may be null when the reply is not wanted. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.invokeDart(name, new MethodCall(method, arguments), callback);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
