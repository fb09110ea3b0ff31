/*
 * Stand-in for the U-Push SDK's PushAgent and for the push service behind it, which can't be had
 * here. register derives the device token on a thread of its own; receive, click and swipe play the
 * service and the user: a message as a push console sends it (JSON with display_type and a body of
 * title, text, after_open) reaches the app's handlers as the SDK hands it on.
 */
package com.umeng.message;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.entity.UMessage;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PushAgent {

    private static PushAgent instance;

    private final Context context;
    private String appKey;
    private String messageSecret;
    private String resourcePackageName;
    private int displayNotificationNumber;
    private boolean appStarted;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler();

    private PushAgent(Context context) {
        this.context = context;
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context.getApplicationContext());
        }
        return instance;
    }

    public static void setup(Context context, String appKey, String messageSecret) {
        PushAgent agent = getInstance(context);
        agent.appKey = appKey;
        agent.messageSecret = messageSecret;
    }

    public void onAppStart() {
        appStarted = true;
    }

    public void setResourcePackageName(String resourcePackageName) {
        this.resourcePackageName = resourcePackageName;
    }

    public void setDisplayNotificationNumber(int displayNotificationNumber) {
        this.displayNotificationNumber = displayNotificationNumber;
    }

    public void setMessageHandler(UmengMessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler notificationClickHandler) {
        this.notificationClickHandler = notificationClickHandler;
    }

    /**
     * With no active network it fails; otherwise the token comes from the app key and the device's
     * id, so one install gets the same token each time.
     */
    public void register(UPushRegisterCallback callback) {
        new Thread(() -> {
            NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                callback.onFailure("-11", "no network");
                return;
            }
            String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            callback.onSuccess(UUID.nameUUIDFromBytes((appKey + device).getBytes()).toString().replace("-", ""));
        }).start();
    }

    /**
     * The service delivers a message: a notification or a custom message.
     */
    public void receive(String json) throws JSONException {
        UMessage msg = new UMessage(new JSONObject(json));
        if ("notification".equals(msg.display_type)) {
            messageHandler.dealWithNotificationMessage(context, msg);
        } else {
            messageHandler.dealWithCustomMessage(context, msg);
        }
    }

    /**
     * The user taps the message's notification.
     */
    public void click(String json) throws JSONException {
        UMessage msg = new UMessage(new JSONObject(json));
        if ("go_activity".equals(msg.after_open)) {
            notificationClickHandler.openActivity(context, msg);
        } else {
            notificationClickHandler.launchApp(context, msg);
        }
    }

    /**
     * The user swipes the message's notification away.
     */
    public void swipe(String json) throws JSONException {
        notificationClickHandler.dismissNotification(context, new UMessage(new JSONObject(json)));
    }
}
