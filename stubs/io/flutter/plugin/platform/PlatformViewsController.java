/*
 * Stand-in for Flutter's PlatformViewsController and its registry: it keeps the view factories by
 * type, and the Dart side's createView builds a view of a registered type and shows it in the
 * activity.
 */
package io.flutter.plugin.platform;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {

    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Activity activity;

    public PlatformViewsController(Activity activity) {
        this.activity = activity;
    }

    public PlatformViewsController getRegistry() {
        return this;
    }

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    public PlatformView createView(String viewTypeId, int id, Object args) {
        PlatformView view = factories.get(viewTypeId).create(activity, id, args);
        activity.addContentView(view.getView(), new ViewGroup.LayoutParams(-1, -1));
        return view;
    }
}
