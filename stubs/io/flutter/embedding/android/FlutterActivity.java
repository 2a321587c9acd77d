// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity: an Activity that creates
// its FlutterEngine in onCreate and hands it to configureFlutterEngine. There is no Dart VM and no
// FlutterView; the Dart side is played through the engine's DartExecutor (see BinaryMessenger).
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    /** Called once from onCreate; the stand-in has no generated plugins to register. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine created in onCreate (null before it). Public so the Dart-side runner can reach it. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
