/*
 * Makes the ip_camera_view platform view that MainActivity registers: an IPCameraView with the
 * view id and the creation params.
 */
package cn.valririo.xundian.vstarcam;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class IPCameraViewFactory extends PlatformViewFactory {

    public IPCameraViewFactory(MessageCodec<Object> createArgsCodec) {
        super(createArgsCodec);
    }

    @Override
    @SuppressWarnings("unchecked")
    public PlatformView create(Context context, int viewId, Object args) {
        return new IPCameraView(context, viewId, (Map<String, Object>) args);
    }
}
