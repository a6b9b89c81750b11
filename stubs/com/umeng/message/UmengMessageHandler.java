// Stand-in for the Umeng push SDK message handler (com.umeng.message.UmengMessageHandler), which is
// not served by Maven Central. No push service delivers messages here; the base methods only log.
package com.umeng.message;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

    private static final String TAG = "UmengMessageHandler";

    public void dealWithCustomMessage(Context context, UMessage msg) {
        Log.d(TAG, "custom message " + msg.getRaw());
    }

    public void dealWithNotificationMessage(Context context, UMessage msg) {
        Log.d(TAG, "notification message " + msg.getRaw());
    }

    /**
     * Null means the default notification style is used.
     */
    public Notification getNotification(Context context, UMessage msg) {
        return null;
    }
}
