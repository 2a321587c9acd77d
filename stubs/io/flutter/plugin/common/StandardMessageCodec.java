// Stand-in for Flutter's io.flutter.plugin.common.StandardMessageCodec, the codec a
// PlatformViewFactory names for its creation arguments (they arrive already decoded here).
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
