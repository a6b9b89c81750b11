// Stand-in for the Umeng push SDK click handler (com.umeng.message.UmengNotificationClickHandler),
// which is not served by Maven Central. launchApp opens the app's launcher activity; the other
// actions only log.
package com.umeng.message;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

    private static final String TAG = "UmengNotificationClick";

    public void dismissNotification(Context context, UMessage msg) {
        Log.d(TAG, "dismiss " + msg.getRaw());
    }

    public void launchApp(Context context, UMessage msg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void openActivity(Context context, UMessage msg) {
        Log.d(TAG, "openActivity " + msg.getRaw());
    }
}
