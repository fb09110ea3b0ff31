/*
 * Stand-in for the Flutter embedding's FlutterApplication (the engine can't be had here): a plain
 * Application.
 */
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
