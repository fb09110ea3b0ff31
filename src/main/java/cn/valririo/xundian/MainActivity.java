/*
 * Android entry activity that hosts the Flutter engine and wires native handlers to it. onCreate
 * logs the launch intent extras and tells the UMeng push agent the app started.
 * configureFlutterEngine binds three method channels and one platform view: the IP camera
 * controller and view factory, the UMeng plugin and the logcat plugin. The Dart side must use the
 * channel and view type names exactly as written here.
 */
package cn.valririo.xundian;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.valririo.xundian.umeng.UMengPlugin;
import cn.valririo.xundian.vstarcam.IPCameraController;
import cn.valririo.xundian.vstarcam.IPCameraViewFactory;

import com.umeng.message.PushAgent;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

/**
 * 平台侧入口
 */
public class MainActivity extends FlutterActivity {

    private final String TAG = MainActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Log.i(TAG, "INTENT " + intent.getExtras());
        PushAgent.getInstance(this).onAppStart();
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // 网络摄像头插件
        final MethodChannel ipCamera =
                new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "cn.valririo.xundian/ip_camera");
        // The camera channel and the ip_camera_view factory are registered together so the Dart
        // camera widget can both embed the view and send it commands.
        IPCameraController.getInstance().setup(ipCamera);
        flutterEngine
                .getPlatformViewsController()
                .getRegistry()
                // 和dart-flutter侧对应
                .registerViewFactory("ip_camera_view", new IPCameraViewFactory(StandardMessageCodec.INSTANCE));

        // 友盟推送注册 dart侧init
        final MethodChannel umengChannel =
                new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "cn.valririo.xundian/umeng");
        // UMengPlugin keeps this channel. Push events raised before this point have been queued,
        // and Dart's init call sends them.
        UMengPlugin.getInstance().setup(umengChannel);

        // 读取Logcat日志
        final MethodChannel logcatChannel =
                new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "cn.valririo.xundian/logcat");
        LogcatPlugin.setup(logcatChannel);
    }
}
