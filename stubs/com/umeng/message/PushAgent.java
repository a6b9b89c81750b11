// Stand-in for the Umeng push SDK agent (com.umeng.message.PushAgent), which is not served by Maven
// Central. There is no push service here, so registration and alias calls report failure through
// their callbacks.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushRegisterCallback;

public class PushAgent {

    private static final String TAG = "PushAgent";
    private static final String NO_SERVICE = "no push service in this build";

    private static PushAgent instance;

    private final Context context;
    private boolean pushCheck = true;
    private String resourcePackageName;
    private int displayNotificationNumber;
    private UmengMessageHandler messageHandler;
    private UmengNotificationClickHandler notificationClickHandler;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    /**
     * The app key and secret are ignored here; the real setup registers them for the push service.
     */
    public static void setup(Context context, String appKey, String secret) {
        getInstance(context);
    }

    public void setPushCheck(boolean check) {
        pushCheck = check;
    }

    public void setResourcePackageName(String packageName) {
        resourcePackageName = packageName;
    }

    public void setDisplayNotificationNumber(int number) {
        displayNotificationNumber = number;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    /**
     * The real onAppStart reports the app launch to Umeng for push statistics; this stub only
     * logs.
     */
    public void onAppStart() {
        Log.d(TAG, "onAppStart");
    }

    public void register(UPushRegisterCallback callback) {
        if (callback != null) {
            callback.onFailure("-1", NO_SERVICE);
        }
    }

    public void addAlias(String alias, String type, UPushAliasCallback callback) {
        if (callback != null) {
            callback.onMessage(false, NO_SERVICE);
        }
    }

    public void deleteAlias(String alias, String type, UPushAliasCallback callback) {
        if (callback != null) {
            callback.onMessage(false, NO_SERVICE);
        }
    }
}
