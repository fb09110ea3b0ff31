/*
 * Stand-in for the Xiaomi push channel, a vendor service that can't be had: this device is of
 * another maker, so the channel is skipped.
 */
package org.android.agoo.xiaomi;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class MiPushRegistar {

    public static void register(Context context, String appId, String appKey) {
        Log.i("MiPushRegistar", "Xiaomi push channel skipped on a device made by " + Build.MANUFACTURER);
    }
}
