/*
 * Stand-in for the Flutter engine: its Dart side is played by whoever holds it (the start example
 * DartSide), through the binary messenger and the platform views controller.
 */
package io.flutter.embedding.engine;

import android.app.Activity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController;

    public FlutterEngine(Activity activity) {
        platformViewsController = new PlatformViewsController(activity);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }
}
