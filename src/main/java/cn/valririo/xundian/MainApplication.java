/*
 * Application subclass that keeps itself in a static field so other code can reach the application
 * context, then starts UMeng push setup.
 */
package cn.valririo.xundian;

import android.content.Context;

import cn.valririo.xundian.umeng.UMengPlugin;

import com.umeng.commonsdk.utils.UMUtils;

import io.flutter.app.FlutterApplication;

public class MainApplication extends FlutterApplication {

    private static MainApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        System.out.println("MainApplication onCreate");
        // 友盟
        if (UMUtils.isMainProgress(getApplicationContext())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    UMengPlugin.getInstance().init();
                }
            }).start();
        } else {
            UMengPlugin.getInstance().init();
        }
    }

    /**
     * Valid only once onCreate has set instance; an earlier call throws NullPointerException.
     */
    public static Context getSharedContext() {
        return instance.getApplicationContext();
    }

    public static MainApplication getApplication() {
        return instance;
    }
}
