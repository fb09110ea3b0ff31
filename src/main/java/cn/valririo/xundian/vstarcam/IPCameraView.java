/*
 * Adapts the shared IPCameraController to Flutter's PlatformView interface: constructing it builds
 * the controller's GL surface with the given view id, and getView and dispose delegate to the
 * singleton. Because the surface lives in the controller, creating a second view replaces the
 * first one's surface.
 */
package cn.valririo.xundian.vstarcam;

import android.content.Context;
import android.util.Log;
import android.view.View;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public class IPCameraView implements PlatformView {

    private final String TAG = IPCameraView.class.getSimpleName();

    IPCameraView(Context context, int id, Map<String, Object> creationParams) {
        // creationParams are only logged; the surface is built from the context and id alone.
        Log.d(TAG, "creationParams:" + creationParams);
        IPCameraController controller = IPCameraController.getInstance();
        controller.createView(context, id);
    }

    @Override
    public View getView() {
        return IPCameraController.getInstance().getView();
    }

    @Override
    public void dispose() {
        IPCameraController.getInstance().dispose();
    }

    @Override
    public void onFlutterViewAttached(View flutterView) {
        System.out.println("onFlutterViewAttached");
    }

    @Override
    public void onFlutterViewDetached() {
        System.out.println("onFlutterViewDetached");
    }

    @Override
    public void onInputConnectionLocked() {
        System.out.println("onInputConnectionLocked");
    }

    @Override
    public void onInputConnectionUnlocked() {
        System.out.println("onInputConnectionUnlocked");
    }
}
