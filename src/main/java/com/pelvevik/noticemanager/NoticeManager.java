/*
 * Polls a server on one background thread for the newest system and personal notices and shows at
 * most one of them per poll as a dialog. start stores the context, sets taskStarted and launches
 * the thread. Each loop builds a signed request from the user identity and the newest cached
 * message ids, then records seen state through MessageCache. Display also needs
 * setCanShowPublicMessage(true). The thread loops while taskStarted is true and threadIdle is
 * false. destroy clears both, interrupts the sleep and drops the singleton so getInstance builds a
 * new one.
 */
package com.pelvevik.noticemanager;

import android.content.Context;
import android.text.TextUtils;

import com.pelvevik.autorun.MainActivity;
import com.pelvevik.autorun.MessageDialogActivity;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeManager {
    /**
     * Milliseconds passed to Thread.sleep: 10 s between polls while messages arrive, and 60 times
     * that, 600000 ms or 10 minutes, when both lists come back empty.
     */
    public static final int POLL_INTERVAL = 10000;
    private static final String TAG = "com.pelvevik.noticemanager.a";
    /**
     * Created eagerly, but destroy sets it to null, so getInstance's null check rebuilds it
     * afterwards.
     */
    private static volatile NoticeManager instance = new NoticeManager();
    private Context context;
    private boolean taskStarted;
    private Thread noticeThread = null;
    /**
     * False from startNoticeTask until the thread's loop ends; together with taskStarted it keeps
     * the loop running.
     */
    private boolean threadIdle = true;
    /**
     * Static, so the constructor and destroy reset it for every instance. Dialogs appear only
     * after setCanShowPublicMessage(true).
     */
    private static boolean canShowPublicMessage = false;


    private NoticeManager() {
        resetState();
    }

    public static NoticeManager getInstance() {
        if (instance == null) {
            synchronized (NoticeManager.class) {
                if (instance == null) {
                    instance = new NoticeManager();
                }
            }
        }
        return instance;
    }

    private void resetState() {
        taskStarted = false;
        noticeThread = null;
        threadIdle = true;
        canShowPublicMessage = false;
    }

    public static void setCanShowPublicMessage(boolean has) {
        canShowPublicMessage = has;
    }

    private void showPrivateMessage(NoticeMessage msg, boolean showPublicToday, int privateSize) {
        try {
            // hasNext is true only when the response held more than one personal message; for
            // example, a size of 3 gives true and a size of 1 gives false.
            if (privateSize > 1) {
                showMessageDialog(msg, showPublicToday, true);
            } else {
                showMessageDialog(msg, showPublicToday, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMessageDialog(NoticeMessage msg, boolean showPublicToday, boolean hasNext) {
        try {
            Logger.e(TAG, "showPublicMessage");
            // The dialog opens in a new task only when MainActivity.shouldShowRewardToday returns
            // true; otherwise the notice is only logged.
            if (MainActivity.shouldShowRewardToday(context)) {
                MessageDialogActivity.startInNewTask(context, msg, showPublicToday, hasNext);
            } else {
                Logger.e(TAG, "今天不显示公告消息");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startNoticeTask() {
        // Prevents a second polling thread while one is still looping.
        if (noticeThread != null && !threadIdle) {
            Logger.e(TAG, "startGetNoticeTaskThread running already");
            return;
        }

        Logger.e(TAG, "startGetNoticeTaskThread");
        // Cleared before the thread starts so its loop condition holds and isTaskRunning reports
        // true right away.
        threadIdle = false;
        noticeThread = new Thread(new Runnable() {

            @Override
            public void run() {
                int timeOut = POLL_INTERVAL;
                while (taskStarted && !threadIdle) {
                    try {

                        Map<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("_ts", System.currentTimeMillis() + "");
                        hashMap.put("token", AppConstants.getCurrentUserName());
                        hashMap.put("uid", AppConstants.getCurrentUserAccount());
                        // The newest cached ids for each kind go to the server together with the
                        // user's name and account.
                        int sys_msgid = MessageCache.getPublicNewestId(context);
                        int person_msgid = MessageCache.getPrivateNewestId(context, AppConstants.getCurrentUserAccount());
                        hashMap.put("sys_msgid", String.valueOf(sys_msgid));
                        hashMap.put("person_msgid", String.valueOf(person_msgid));
                        hashMap.put("spid", AppConstants.getChannelId(context));
                        String requestPath = AppConstants.getBaseUrl() + AppConstants.GET_NEW_MSG_API;
                        // The URL is the path, then the query string from the map, then _sign
                        // computed over the same map with SIGN_SALT and "#".
                        String sign = NetworkUtils.buildQueryString(hashMap, null);
                        String url = requestPath + sign
                                    + "&_sign=" + NetworkUtils.buildSign(hashMap, AppConstants.SIGN_SALT, "#");
                        // the full url carries the token, so only the path is logged
                        Logger.e(TAG, "get new public msg url=" + requestPath);
                        String ott = NetworkUtils.requestUrl(url);
                        String data = NetworkUtils.decodeResponse(ott);
                        Logger.e(TAG, "get new public msg data=" + data);
                        // An empty response, or a code other than "200", leaves timeOut at its
                        // previous value for this sleep.
                        if (!TextUtils.isEmpty(data)) {
                            JSONObject json = new JSONObject(data);
                            String code = json.getString("code");
                            if ("200".equals(code)) {
                                JSONObject ret = JsonUtils.getJSONObject("ret", json);
                                JSONArray publicMessages = JsonUtils.getJSONArray("system", ret);
                                JSONArray privateMessage = JsonUtils.getJSONArray("person", ret);
                                // Only the first entry of each array is used, and personal
                                // messages are considered only when no system message came back.
                                if (publicMessages != null && publicMessages.length() > 0) {
                                    JSONObject msg = (JSONObject) publicMessages.opt(0);
                                    NoticeMessage msgBean = new NoticeMessage();
                                    msgBean.id = JsonUtils.getInt("id", msg);
                                    msgBean.title = JsonUtils.getString("title", msg);
                                    msgBean.content = JsonUtils.getString("content", msg);
                                    msgBean.time = JsonUtils.getLong("stime", msg, -1);
                                    boolean sawPublic = MessageCache.isSawPublicMessage(context, String.valueOf(msgBean.id));
                                    msgBean.read = sawPublic;
                                    // An id not seen before is recorded as unseen before any
                                    // display check.
                                    if (!sawPublic) {
                                        MessageCache.saveNoSawPublicMessage(context, String.valueOf(msgBean.id));
                                    }
                                    Logger.e(TAG, "new public msgId=" + msgBean.id);
                                    // Both the save and the dialog wait for the static flag, so
                                    // with it off only the seen or unseen record changes.
                                    if (context != null && isCanShowPublicMessage()) {
                                        MessageCache.savePublicMessage(context, msgBean);
                                        boolean todayShowPublic = true;
                                        // True when more messages follow this one; for example, 1
                                        // system and 2 personal messages give true.
                                        boolean hasNext = publicMessages.length() > 1 || (privateMessage != null && privateMessage.length() > 0);
                                        showMessageDialog(msgBean, todayShowPublic, hasNext);
                                    }
                                } else {
                                    if (privateMessage != null && privateMessage.length() > 0) {
                                        JSONObject msg = (JSONObject) privateMessage.opt(0);
                                        NoticeMessage msgBean = new NoticeMessage();
                                        msgBean.id = JsonUtils.getInt("id", msg);
                                        msgBean.title = JsonUtils.getString("title", msg);
                                        msgBean.content = JsonUtils.getString("content", msg);
                                        msgBean.time = JsonUtils.getLong("stime", msg, -1);
                                        boolean sawPrivate = MessageCache.isSawPrivateMessage(context, String.valueOf(msgBean.id));
                                        msgBean.read = sawPrivate;
                                        if (!sawPrivate) {
                                            MessageCache.saveNoSawPrivateMessage(context, String.valueOf(msgBean.id));
                                        }
                                        Logger.e(TAG, "new private msgId=" + msgBean.id);
                                        if (context != null && isCanShowPublicMessage()) {
                                            //存个人信息
                                            MessageCache.savePrivateMessage(context, msgBean);

                                            //显示个人
                                            showPrivateMessage(msgBean, false, privateMessage.length());
                                        }
                                    }
                                }

                                // The long interval needs both arrays present and empty. If either
                                // is missing, as with system [] and no person key, the 10 s
                                // interval is used.
                                if (publicMessages != null && publicMessages.length() <= 0
                                        && privateMessage != null && privateMessage.length() <= 0) {
                                    timeOut = POLL_INTERVAL * 60;
                                } else {
                                    timeOut = POLL_INTERVAL;
                                }

                                Logger.e(TAG, "get public msg sleepTime=" + timeOut);
                            }

                        }

                    } catch (Exception e) {
                        // A failing poll is logged and the loop still sleeps and retries.
                        e.printStackTrace();
                    }

                    try {
                        // destroy's interrupt ends the sleep early; the loop then exits because
                        // taskStarted is false.
                        Thread.sleep(timeOut);
                    } catch (InterruptedException e) {
                    }

                }

                // The thread clears its own reference and marks itself idle so a later start can
                // launch a new one.
                noticeThread = null;
                threadIdle = true;
                Logger.e(TAG, "get notice Task Thread end");
            }
        });
        noticeThread.start();
    }

    public boolean isCanShowPublicMessage() {
        Logger.e(TAG, "canShowPublicMessage=" + canShowPublicMessage);
        return canShowPublicMessage;
    }


    /**
     * Stops the poller, clears the context and the static flag, and nulls the singleton; callers
     * must call getInstance again afterwards.
     */
    public void destroy() {
        try {
            context = null;
            taskStarted = false;
            if (noticeThread != null
                && !noticeThread.isInterrupted()) {
                noticeThread.interrupt();
            }
            noticeThread = null;
            threadIdle = true;
            canShowPublicMessage = false;
            instance = null;
            Logger.e(TAG, "AskNoticeManager destroy");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isTaskRunning() {
        return this.taskStarted && !threadIdle;
    }

    /**
     * The context is replaced even when the task is already running, so the running thread uses
     * the new one.
     */
    public void start24(Context applicationContext) {
        this.context = applicationContext;
        if (!isTaskRunning()) {
            taskStarted = true;
            startNoticeTask();
        } else {
            Logger.e(TAG, "task is running already");
        }
    }

    public void start(Context applicationContext) {
        start24(applicationContext);
    }
}
