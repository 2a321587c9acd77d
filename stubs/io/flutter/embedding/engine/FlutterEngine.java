// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine: holds the in-process
// DartExecutor (the BinaryMessenger the channels use) and the platform-view controller.
//
// Entry points for the runner that plays the Dart side (see BinaryMessenger for the messages):
//   FlutterEngine engine = activity.getFlutterEngine();
//   engine.getDartExecutor().send("yu_jian/media", "getLocalModelStatus", args, result);
//   engine.getDartExecutor().listen("yu_jian/tracknet_progress", null, sink);
//   engine.getDartExecutor().getEventChannels();              // every registered event channel
//   engine.getPlatformViewsController().createView("yu_jian/uvc_camera", 1, creationArgs);
//   engine.getPlatformViewsController().disposeView(1);
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController;

    public FlutterEngine(Context context) {
        platformViewsController = new PlatformViewsController(context);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }
}
