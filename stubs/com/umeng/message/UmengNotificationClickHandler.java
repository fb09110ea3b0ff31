/*
 * Stand-in for the U-Push SDK's UmengNotificationClickHandler: launchApp starts the app's launcher
 * activity, openActivity the activity that the message names; a dismissal does nothing more.
 */
package com.umeng.message;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

    public void launchApp(Context context, UMessage msg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void openActivity(Context context, UMessage msg) {
        context.startActivity(new Intent().setClassName(context, msg.activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void dismissNotification(Context context, UMessage msg) {
    }
}
