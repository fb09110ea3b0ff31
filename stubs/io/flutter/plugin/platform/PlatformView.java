/*
 * Stand-in for Flutter's PlatformView: an Android view that a Dart widget embeds.
 */
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {

    View getView();

    void dispose();

    default void onFlutterViewAttached(View flutterView) {
    }

    default void onFlutterViewDetached() {
    }

    default void onInputConnectionLocked() {
    }

    default void onInputConnectionUnlocked() {
    }
}
