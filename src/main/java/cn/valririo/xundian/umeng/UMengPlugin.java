/*
 * Bridges the UMeng push SDK to Flutter over a method channel. MainApplication calls init, which
 * configures and registers the SDK, usually on a background thread. Registration results and
 * notification events go through invokeMethod. If setup has already stored a channel, invokeMethod
 * posts them to the main thread; otherwise it queues them in invokeFlutters. Dart's init call
 * sends that queue, afterInit only acknowledges, and getDeviceId returns a UUID kept in shared
 * preferences. Every reply and outgoing call goes through mainHandler, because SDK callbacks and
 * doInit may run on worker threads.
 */
package cn.valririo.xundian.umeng;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.valririo.xundian.AppConfig;
import cn.valririo.xundian.MainApplication;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.entity.UMessage;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.xiaomi.MiPushRegistar;

/**
 * {@link MethodChannel#invokeMethod(String, Object)} 调用flutter侧的实现 onRegisterSuccess
 * dart侧调用 init / afterInit / getDeviceId
 * 在flutter侧 init 之前产生的调用会暂存, init 时再发送
 */
public class UMengPlugin {

    private final String TAG = UMengPlugin.class.getName();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static UMengPlugin instance;
    private MethodChannel channel;
    /**
     * Calls made before setup stored a channel, kept in arrival order until Dart calls init.
     */
    private List<InvokeFlutter> invokeFlutters = new ArrayList<>();

    /**
     * Creates the single instance lazily under the class lock; MainApplication and MainActivity
     * both reach the same plugin through it.
     */
    public static UMengPlugin getInstance() {
        synchronized (UMengPlugin.class) {
            if (instance == null) {
                instance = new UMengPlugin();
            }
        }
        return instance;
    }

    public void setup(MethodChannel channel) {
        // Stored before the handler is set, so invokeMethod sends directly from now on instead of
        // queuing.
        this.channel = channel;
        channel.setMethodCallHandler(
                (MethodCall call, MethodChannel.Result result) -> {
                    Log.d(TAG, "call " + call.method);
                    switch (call.method) {
                        case "init":
                            initFlutter(result);
                            break;
                        case "afterInit":
                            afterInit(result);
                            break;
                        case "getDeviceId":
                            getDeviceId(result);
                            break;
                        default:
                            result.notImplemented();
                    }
                });
    }

    /**
     * Posts the reply 1 first, then each queued call in order. All of them share one main-thread
     * handler, so Dart gets the reply before the queued events.
     */
    public synchronized void initFlutter(MethodChannel.Result result) {
        mainHandler.post(
                () -> {
                    result.success(1);
                });
        for (InvokeFlutter invokeFlutter : invokeFlutters) {
            mainHandler.post(
                    () -> {
                        channel.invokeMethod(invokeFlutter.getMethod(), invokeFlutter.getArguments());
                    });
        }
        // Clearing means each queued call is sent only once, even if Dart calls init again.
        invokeFlutters.clear();
    }

    /**
     * Acknowledges with 0 and does nothing else.
     */
    public void afterInit(MethodChannel.Result result) {
        mainHandler.post(
                () -> {
                    result.success(0);
                });
    }

    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    /**
     * Returns an id that stays the same across launches. The first call generates a random UUID
     * and stores it under PREF_UNIQUE_ID in a private preferences file of the same name; later
     * calls read it back. Clearing app data produces a new id.
     */
    private void getDeviceId(MethodChannel.Result result) {
        Context appContext = MainApplication.getSharedContext();
        SharedPreferences sharedPrefs =
                appContext.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        String id = sharedPrefs.getString(
                PREF_UNIQUE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(PREF_UNIQUE_ID, id);
            // apply writes in the background; the reply uses the in-memory id, so it does not wait
            // for the disk write.
            editor.apply();
        }
        // A null result still creates and stores the id but sends no reply.
        if (result != null) {
            String finalId = id;
            mainHandler.post(
                    () -> {
                        result.success(finalId);
                    });
        }
    }

    /**
     * PushAgent.setup and preInit run on the calling thread. The full init and registration in
     * doInit go to a new thread in the main process and run inline in other processes.
     */
    public void init() {
        String appKey = AppConfig.UMENG_APP_KEY;
        String messageSecret = AppConfig.UMENG_MESSAGE_SECRET;
        Log.i(TAG, "开始注册 appKey:" + appKey);
        UMConfigure.setLogEnabled(true);
        Context appContext = MainApplication.getSharedContext();
        PushAgent.setup(appContext, appKey, messageSecret);
        UMConfigure.preInit(appContext, appKey, "Umeng");
        if (UMUtils.isMainProgress(appContext)) {
            // 在子线程中调用U-Push SDK接口
            new Thread(() -> doInit()).start();
        } else {
            doInit();
        }
    }

    private void doInit() {
        String appKey = AppConfig.UMENG_APP_KEY;
        String messageSecret = AppConfig.UMENG_MESSAGE_SECRET;
        Log.i(TAG, "开始注册 appKey:" + appKey);
        // 初始化组件化基础库
        Context appContext = MainApplication.getSharedContext();
        // Full SDK init uses the same key, channel name "Umeng" and secret as preInit, with the
        // phone device type.
        UMConfigure.init(appContext, appKey, "Umeng", UMConfigure.DEVICE_TYPE_PHONE, messageSecret);
        PushAgent mPushAgent = PushAgent.getInstance(appContext);
        //资源预编译
        mPushAgent.setResourcePackageName(appContext.getPackageName());
        // 设置消息与通知的处理回调
        pushSetting(appContext);
        // Registration reports back asynchronously. Success forwards the device token to Dart as
        // onRegisterSuccess; failure sends onRegisterFail with a map holding code and message.
        mPushAgent.register(new UPushRegisterCallback() {
            @Override
            public void onSuccess(final String deviceToken) {
                Log.i(TAG, "注册成功 deviceToken:" + deviceToken);
                invokeMethod("onRegisterSuccess", deviceToken);
            }

            @Override
            public void onFailure(final String code, String desc) {
                Log.e(TAG, "注册失败 code:" + code + ", desc:" + desc);
                Map<String, Object> map = new HashMap<>();
                map.put("code", code);
                map.put("message", desc);
                invokeMethod("onRegisterFail", map);
            }
        });
        // 注册各厂商推送通道
        registerDeviceChannel(appContext);
    }


    /**
     * With a channel, the call is posted to the main thread now; without one, it waits in
     * invokeFlutters until initFlutter sends it.
     */
    private synchronized void invokeMethod(String method, Object args) {
        if (channel != null) {
            mainHandler.post(
                    () -> {
                        channel.invokeMethod(method, args);
                    });
        } else {
            invokeFlutters.add(new InvokeFlutter(method, args));
        }
    }

    /**
     * 接入 小米 华为 推送通道
     */
    private static void registerDeviceChannel(Context context) {
        //小米通道注册
        MiPushRegistar.register(context, AppConfig.XIAOMI_ID, AppConfig.XIAOMI_KEY);
        //华为通道初始化,参数context:应用的任意一个上下文
        HuaWeiRegister.register(MainApplication.getApplication());
    }

    /**
     * 设置消息与通知的处理及点击回调
     */
    private void pushSetting(Context context) {
        PushAgent mPushAgent = PushAgent.getInstance(context);
        //通知栏显示数目
        mPushAgent.setDisplayNotificationNumber(0);
        //设置处理消息与通知时的回调
        mPushAgent.setMessageHandler(new UmengMessageHandler() {

            /**
             * 处理接收到的通知消息
             */
            @Override
            public void dealWithNotificationMessage(Context context, UMessage msg) {
                // The super call keeps the SDK's normal handling. Dart then gets
                // onReceiveNotification with android set to true and the raw message as a string.
                super.dealWithNotificationMessage(context, msg);
                Log.i(TAG, "notification" + " receiver:" + msg.getRaw().toString());
                Map<String, Object> map = new HashMap<>();
                map.put("android", true);
                map.put("content", msg.getRaw().toString());
                invokeMethod("onReceiveNotification", map);
            }

            /**
             * 获取通知
             */
            @Override
            public Notification getNotification(Context context, UMessage msg) {
                Log.i(TAG, "getNotification" + ":" + msg.getRaw().toString());
                // Only logs; the SDK-built notification is returned unchanged.
                return super.getNotification(context, msg);
            }

            /**
             * 处理自定义消息
             */
            @Override
            public void dealWithCustomMessage(Context context, UMessage msg) {
                // Custom messages are logged and never forwarded to Dart.
                super.dealWithCustomMessage(context, msg);
                Log.i(TAG, "custom" + " receiver:" + msg.getRaw().toString());
            }
        });
        /*
         * 设置消息与通知点击回调处理
         */
        mPushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
            //打开Activity
            @Override
            public void openActivity(Context context, UMessage msg) {
                // Logged only; this click action makes no Dart call.
                super.openActivity(context, msg);
                Log.i(TAG, "click" + " openActivity: " + msg.getRaw().toString());
            }

            //打开应用
            @Override
            public void launchApp(Context context, UMessage msg) {
                // After the SDK launches the app, Dart gets openApp with the raw message and
                // openApp set to true. On a cold start from the notification, the channel may not
                // be set yet, so the call waits in the queue.
                super.launchApp(context, msg);
                Log.i(TAG, "click" + " launchApp: " + msg.getRaw().toString());
                Map<String, Object> map = new HashMap<>();
                map.put("android", true);
                map.put("openApp", true);
                map.put("content", msg.getRaw().toString());
                invokeMethod("openApp", map);
            }

            //忽略该消息通知
            @Override
            public void dismissNotification(Context context, UMessage msg) {
                // Dismissals are logged only.
                super.dismissNotification(context, msg);
                Log.i(TAG, "click" + " dismissNotification: " + msg.getRaw().toString());
            }
        });
    }
}
