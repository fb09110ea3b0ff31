/*
 * Stand-in for the Huawei push channel, a vendor service that can't be had: this device is of
 * another maker, so the channel is skipped.
 */
package org.android.agoo.huawei;

import android.app.Application;
import android.os.Build;
import android.util.Log;

public class HuaWeiRegister {

    public static void register(Application application) {
        Log.i("HuaWeiRegister", "Huawei push channel skipped on a device made by " + Build.MANUFACTURER);
    }
}
