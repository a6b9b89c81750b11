/*
 * Sets up the Umeng SDK, registers for push and keeps the device's push alias in step with the
 * signed-in account. preInit runs first to pre-configure the SDK. init then does the full setup,
 * installs the message and click handlers, and registers the device. Alias changes go through
 * addAliasUmengPush and removeAliasUmengPush, which share the static lastAlias; it changes only
 * inside the async alias callbacks. Every push step, including the setup call in preInit, runs
 * only when MyApplication.isDebugMode() returns true.
 */
package com.umeng.message;

import android.app.Notification;
import android.content.Context;

import com.pelvevik.autorun.MyApplication;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.Logger;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.entity.UMessage;

import android.support.annotation.NonNull;

public class PushHelper {

    private static final String TAG = "PushHelper";

    /**
     * Alias last reported back by an add callback, or null; it is set whether or not the add
     * succeeded.
     */
    private static String lastAlias;

    /**
     * Expects preInit to have run earlier; on the gated path the register callback may fire later,
     * after this method returns.
     */
    public static void init(final Context context) {
        Logger.e(TAG, "initUmengPush" + AppConstants.getChannelId(context));
        //初始化组件化基础库
        UMConfigure.init(context, "YOUR_UMENG_APPKEY", AppConstants.getChannelId(context), UMConfigure.DEVICE_TYPE_PHONE, "0");

        //友盟推送
        if (!MyApplication.isDebugMode()) {
            return;
        }
        final PushAgent pushAgent = PushAgent.getInstance(context);
        pushAgent.setPushCheck(false);
        pushAgent.setResourcePackageName("com.pelvevik.autorun");

        // Handlers are installed before register so messages arriving right after registration
        // reach them.
        pushSetting(context);
        Logger.e(TAG, "Application initUmengPush" + AppConstants.getChannelId(context));
        //注册推送服务
        pushAgent.register(new UPushRegisterCallback() {

            @Override
            public void onSuccess(String deviceToken) {
                Logger.e(TAG, "友盟推送注册成功， deviceToken=" + deviceToken);
                // With no current user, registration succeeds but no alias is attached;
                // addAliasUmengPush must attach one later.
                if (AppConstants.currentUser != null) {
                    final String uid = AppConstants.getCurrentUserAccount();
                    //如果上次别名的id和本次不一样
                    if (!uid.equals(lastAlias)) {
                        removeAliasUmengPush(context, lastAlias);
                        pushAgent.addAlias(uid, "icloud_user_msg", new UPushAliasCallback() {
                            @Override
                            public void onMessage(boolean isSuccess, String message) {
                                lastAlias = uid;
                                Logger.e(TAG, "addAlias isSuccess=" + isSuccess + " , message=" + message + " , aliastype=icloud_user_msg");
                            }
                        });
                    }
                }

            }

            @Override
            public void onFailure(String errCode, String errDesc) {
                Logger.e(TAG, "register failure：--> code:" + errCode + ",desc:" + errDesc);
            }
        });

        registerDeviceChannel(context);
    }

    /**
     * Must run before init. channelId is read once and reused for UMConfigure.preInit.
     */
    public static void preInit(Context context) {
        String channelId = AppConstants.getChannelId(context);
        Logger.e(TAG, "preInit" + AppConstants.getChannelId(context));
        if (MyApplication.isDebugMode()) {
            PushAgent.setup(context, "YOUR_UMENG_APPKEY", "0");
        }

        UMConfigure.preInit(context, "YOUR_UMENG_APPKEY", channelId);
        // Manual mode means page views are not recorded automatically; screens must report them
        // themselves.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
    }

    private static void pushSetting(Context context) {
        PushAgent umengPush = PushAgent.getInstance(context);
        umengPush.setDisplayNotificationNumber(0);

        // Each override defers to the SDK's default behaviour and only builds a string that is
        // then discarded.
        UmengMessageHandler messageHandler = new UmengMessageHandler() {
            @Override
            public void dealWithCustomMessage(Context context, UMessage msg) {
                super.dealWithCustomMessage(context, msg);
                String log = "custom receiver:" + msg.getRaw().toString();
            }

            @Override
            public void dealWithNotificationMessage(Context context, UMessage msg) {
                super.dealWithNotificationMessage(context, msg);
                String log = "notification receiver:" + msg.getRaw().toString();
            }

            @NonNull
            @Override
            public Notification getNotification(Context context, UMessage msg) {
                return super.getNotification(context, msg);
            }
        };

        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {

            @Override
            public void dismissNotification(Context context, UMessage msg) {
                super.dismissNotification(context, msg);
                String log = "click dismissNotification: " + msg.getRaw().toString();
            }

            @Override
            public void launchApp(Context context, UMessage msg) {
                super.launchApp(context, msg);
                String log = "click launchApp: " + msg.getRaw().toString();
            }

            @Override
            public void openActivity(Context context, UMessage msg) {
                super.openActivity(context, msg);
                String log = "click openActivity: " + msg.getRaw().toString();
            }

        };
        umengPush.setMessageHandler(messageHandler);
        umengPush.setNotificationClickHandler(notificationClickHandler);
    }

    private static void registerDeviceChannel(Context context) {
    }

    /**
     * Replaces the current alias with uid. Example: with lastAlias "a", calling with "b" requests
     * deletion of "a" and the addition of "b". If the delete callback runs first, it clears "a"
     * and the add callback then sets "b". If the add callback runs first, lastAlias becomes "b"
     * and the delete callback leaves it alone. Either order ends with "b".
     */
    public static void addAliasUmengPush(final Context context, final String uid) {
        try {
            //友盟推送
            if (!MyApplication.isDebugMode()) {
                return;
            }
            if (uid != null) {
                // Because lastAlias changes only in the callback, a second call made before it
                // fires still sees the old value and sends another delete and add.
                if (!uid.equals(lastAlias)) {
                    removeAliasUmengPush(context, lastAlias);
                    Logger.e(TAG, "Application" + " addAliasUmengPush");
                    PushAgent.getInstance(context).addAlias(uid, "icloud_user_msg", new UPushAliasCallback() {
                        @Override
                        public void onMessage(boolean isSuccess, String message) {
                            lastAlias = uid;
                            Logger.e(TAG, "addAlias isSuccess=" + isSuccess + " , message=" + message + " , aliastype=icloud_user_msg");
                        }
                    });
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A null uid sends nothing. The callback clears lastAlias, whatever the result, only while it
     * still holds the uid passed.
     */
    public static void removeAliasUmengPush(Context context, final String uid) {
        try {
            //友盟推送
            if (!MyApplication.isDebugMode()) {
                return;
            }

            if (uid != null) {
                Logger.e(TAG, "Application" + " removeAliasUmengPush");
                PushAgent.getInstance(context).deleteAlias(uid, "icloud_user_msg", new UPushAliasCallback() {
                    @Override
                    public void onMessage(boolean isSuccess, String message) {
                        // The check keeps a late delete callback from wiping an alias that a newer
                        // add has already recorded.
                        if (uid.equals(lastAlias)) {
                            lastAlias = null;
                        }
                        Logger.e(TAG, "removeAlias isSuccess=" + isSuccess + " , message=" + message + " , aliastype=icloud_user_msg");
                    }
                });
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
