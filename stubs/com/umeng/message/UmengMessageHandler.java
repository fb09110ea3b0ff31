/*
 * Stand-in for the U-Push SDK's UmengMessageHandler: a notification message is shown as the
 * notification that getNotification builds; a custom message is left to the subclass.
 */
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

    private static final String CHANNEL_ID = "upush_default";

    public void dealWithNotificationMessage(Context context, UMessage msg) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(msg.hashCode(), getNotification(context, msg));
    }

    public Notification getNotification(Context context, UMessage msg) {
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(msg.title)
                .setContentText(msg.text)
                .build();
    }

    public void dealWithCustomMessage(Context context, UMessage msg) {
    }
}
