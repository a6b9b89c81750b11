/*
 * Asks the server for a trial-play device and opens the player on it, or shows a toast when that
 * fails. startTryPlay shows a loading dialog and starts a worker thread; if no game id is known
 * yet, the thread loads one from the try-term index page and caches it, then calls
 * fetchTryPlayEquip, which parses the response and posts a success or failure Message. The handler
 * receives that Message on the thread that created the loader, dismisses the dialog, and either
 * starts DeviceDetailActivity's player with the parsed DeviceInfo or shows the message text. The
 * activity is shared by both threads and is checked for being finished before any UI work.
 */
package com.pelvevik.autorun.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;

import org.json.JSONObject;

public class TryPlayEquipLoader {
    private static final String TAG = "o";
    /**
     * msg.what codes posted by the worker thread and read only by handler.
     */
    private static final int MSG_TRY_PLAY_SUCCESS = 1001;
    private static final int MSG_TRY_PLAY_FAILED = 1002;
    private String imageUrl;
    private String gameId;
    private Activity activity;
    /**
     * Set by startTryPlay and dismissed by whichever handler case runs.
     */
    private AlertDialog loadingDialog = null;
    private TryPlayListener listener;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this loader, so
     * the loader must be built on a thread with a Looper, normally the main thread, for the
     * dialog, toast and activity calls below to run there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // If the activity finished while the request was running, the message is dropped:
                // the dialog is not dismissed and nothing is launched.
                if (NetworkUtils.isActivityFinished(TryPlayEquipLoader.this.activity)) {
                    Logger.log(TAG, "TryPlayGameFragment activity finished");
                    return;
                }
                switch (msg.what) {
                    case MSG_TRY_PLAY_SUCCESS: {
                        Logger.log(TAG, "GET_TRY_PLAY_EQUIP_SUCC");
                        DialogUtils.dismiss(TryPlayEquipLoader.this.loadingDialog);
                        DeviceInfo info = (DeviceInfo) msg.obj;
                        DeviceDetailActivity.startPlayer(TryPlayEquipLoader.this.activity, info);
                        break;
                    }
                    case MSG_TRY_PLAY_FAILED: {
                        Logger.log(TAG, "GET_TRY_PLAY_EQUIP_FAIL");
                        DialogUtils.dismiss(TryPlayEquipLoader.this.loadingDialog);
                        // msg.obj is either the server's msg text or the fixed retry text; a null
                        // obj would throw here and be caught below, leaving no toast.
                        String msgStr = msg.obj.toString();
                        Toast.makeText(TryPlayEquipLoader.this.activity, msgStr, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public TryPlayEquipLoader(Activity context) {
        this.activity = context;
    }

    /**
     * Blocking network call that must run off the main thread. A code of "200" posts success with
     * the DeviceInfo parsed from data; any other code posts failure carrying the server's msg and
     * then passes the code to UserInfo.redirectOnLoginCodeAlt; a null response, a missing code key
     * or any exception falls through to the generic failure message at the end.
     */
    public static void fetchTryPlayEquip(Activity context, String gameId, Handler handler) {
        try {
            String data = ServerApi.getTryPlayEquip(gameId, context.getApplicationContext());
            Logger.log(TAG, "try play equip data=" + data);
            Message message = new Message();
            if (data != null) {
                JSONObject json = new JSONObject(data);
                if (json.has("code")) {
                    String code = JsonUtils.getString("code", json);
                    if ("200".equals(code)) {
                        JSONObject dataJson = json.getJSONObject("data");
                        DeviceInfo info = DeviceInfo.parse(new DeviceInfo(), dataJson);
                        message.what = MSG_TRY_PLAY_SUCCESS;
                        message.obj = info;
                        handler.sendMessage(message);
                        return;
                    }
                    message.what = MSG_TRY_PLAY_FAILED;
                    String msg = JsonUtils.getString("msg", json);
                    message.obj = msg;
                    handler.sendMessage(message);
                    // Called after the failure message is queued, so the handler gets the failure
                    // whatever this call does with the code.
                    UserInfo.redirectOnLoginCodeAlt(context, code);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when data is null, has no code key, or parsing threw before a message was sent.
        Message message = new Message();
        message.what = MSG_TRY_PLAY_FAILED;
        message.obj = "请求试玩设备失败,请重试";
        handler.sendMessage(message);
    }

    /**
     * Runs on the worker thread and sets imageUrl and gameId only when the response has both img
     * and id; otherwise they stay as they were, and a still-empty gameId makes startTryPlay send
     * its failure message. Exceptions are swallowed with the same effect.
     */
    private void loadGameInfoFromNet() {
        try {
            String url = AppConstants.getBaseUrl() + AppConstants.TRY_TERM_INDEX_PAGE;
            Logger.log(TAG, "getTryPlayGameFromNet url=" + url);
            String data = NetworkUtils.parseResult(NetworkUtils.get(url));
            Logger.log(TAG, "getTryPlayGameFromNet data:" + data);
            if (!TextUtils.isEmpty(data)) {
                JSONObject json = new JSONObject(data);
                if (json.has("img") && json.has("id")) {
                    this.imageUrl = JsonUtils.getString("img", json);
                    this.gameId = JsonUtils.getString("id", json);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(TryPlayListener listener) {
        this.listener = listener;
    }

    /**
     * Connectivity is checked on the calling thread first, so with no network only a toast appears
     * and no dialog or thread is created.
     */
    public void startTryPlay() {
        if (!NetworkUtils.isNetworkAvailable(this.activity)) {
            Toast.makeText(this.activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        this.loadingDialog = DialogUtils.showLoading(this.activity, R.string.please_wait);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // gameId persists across calls: once loaded or set by startTryPlayWithId,
                    // later calls skip the index-page request.
                    if (TextUtils.isEmpty(TryPlayEquipLoader.this.gameId)) {
                        loadGameInfoFromNet();
                    }
                    if (!TextUtils.isEmpty(TryPlayEquipLoader.this.gameId)) {
                        TryPlayEquipLoader.fetchTryPlayEquip(TryPlayEquipLoader.this.activity, TryPlayEquipLoader.this.gameId, TryPlayEquipLoader.this.handler);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when no game id could be obtained or an exception escaped;
                // fetchTryPlayEquip posts its own messages, which is why the path above returns.
                Message message = new Message();
                message.what = MSG_TRY_PLAY_FAILED;
                message.obj = "请求试玩设备失败,请重试";
                TryPlayEquipLoader.this.handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Replaces any cached id, so neither this call nor later calls consult the index page.
     */
    public void startTryPlayWithId(String gameId) {
        this.gameId = gameId;
        startTryPlay();
    }

    public interface TryPlayListener {
        void onStarted();

        void onSuccess(DeviceInfo info);

        void onFailed(String message);
    }
}
