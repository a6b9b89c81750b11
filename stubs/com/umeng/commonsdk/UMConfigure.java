// Stand-in for the Umeng common SDK (com.umeng.commonsdk.UMConfigure), which is not served by Maven
// Central. No Umeng service is contacted; with logging on, the calls are only logged.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {

    private static final String TAG = "UMConfigure";

    public static final int DEVICE_TYPE_PHONE = 1;

    private static boolean logEnabled = false;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void preInit(Context context, String appKey, String channel) {
        if (logEnabled) {
            Log.d(TAG, "preInit channel=" + channel);
        }
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        if (logEnabled) {
            Log.d(TAG, "init channel=" + channel + " deviceType=" + deviceType);
        }
    }
}
