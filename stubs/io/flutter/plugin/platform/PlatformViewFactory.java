// Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewFactory: builds the platform
// view of one view type from its creation arguments.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    /** The codec only names how Dart encodes the creation arguments; here they arrive decoded. */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
