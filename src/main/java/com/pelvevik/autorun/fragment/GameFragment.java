/*
 * Shows the server's game list and starts either a download to this phone or an install task on a
 * cloud device for each game, and offers public static helpers to find a game's download task and
 * to request a trial device. onCreateView builds the list and calls loadGames, whose background
 * thread fetches and parses the list and posts the result to mainHandler for the UI thread. The
 * adapter reports row actions through ItemActionListener: onLocalDownloadClick hands off to
 * GameListAdapter2, and onServerDownloadClick sends the install request, saves the task in
 * TaskInfoStore and reports the outcome with a toast.
 */
package com.pelvevik.autorun.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.game.adapter.GameListAdapter2;
import com.pelvevik.autorun.server.task.TaskInfoStore;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.download.AppInfo;

/**
 * 游戏: 查找游戏的下载任务, 请求试玩设备. As a screen (FragmentHostActivity, opened from a device's
 * detail with its id under KEY_DEVICE_ID) it lists the server's games: a game that may run on the
 * cloud device is installed there (an "install" task, whose result AskTaskManager polls), any other
 * is downloaded to this phone.
 */
public class GameFragment extends Fragment implements GameListAdapter2.ItemActionListener {
    private static final String TAG = GameFragment.class.getSimpleName();
    public static final String KEY_DEVICE_ID = "device_id";
    /**
     * This value is sent to the server as the action and also stored as the task's type, so both
     * sides use the same value.
     */
    private static final String TASK_INSTALL = "install";

    private final List<AppInfo> games = new ArrayList<AppInfo>();
    /**
     * This handler is bound to the main looper, so work posted from the loader threads reaches the
     * adapter and toasts on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GameListAdapter2 adapter;

    /** 请求试玩设备成功, obj 为 DeviceInfo */
    public static final int MSG_TRY_PLAY_SUCCESS = 1001;
    /** 请求试玩设备失败, obj 为提示文字 */
    public static final int MSG_TRY_PLAY_FAILED = 1002;

    /**
     * The download task whose pack is the given one ("pack_" + game id), or null.
     */
    public static DownLoadTask findDownloadTask(Context context, String pack) {
        // Returns null without a download manager or a pack; otherwise it returns the first task
        // in the manager's ALL_TYPE list whose pack equals the given one. The context is not used.
        if (AppConstants.downloadManager == null || pack == null) {
            return null;
        }
        List<DownLoadTask> tasks = AppConstants.downloadManager.getAllDownLoadInfo(
                DownLoadTask.DownLoad_Type.ALL_TYPE.getValue(), true);
        for (DownLoadTask task : tasks) {
            if (pack.equals(task.pack)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Same as findDownloadTask.
     */
    public static DownLoadTask getDownloadTask(Context context, String pack) {
        return findDownloadTask(context, pack);
    }

    /**
     * Asks the server for a trial device on a new thread and sends the handler
     * MSG_TRY_PLAY_SUCCESS with the DeviceInfo, or MSG_TRY_PLAY_FAILED with a message.
     */
    public static void requestTryPlay(final AppInfo game, final Handler handler, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The message starts as a failure with a default text, so a null reply, a parse
                // error or a non-200 code all send MSG_TRY_PLAY_FAILED. Exactly one message is
                // sent per call.
                Message message = handler.obtainMessage();
                message.what = MSG_TRY_PLAY_FAILED;
                message.obj = "请求试玩设备失败,请重试";
                try {
                    String data = ServerApi.getTryPlayEquip(game.id, context);
                    Logger.log(TAG, "try play equip data=" + data);
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        // Only code "200" turns this into success; any other code keeps the
                        // failure and uses the server's msg when present, or else the default
                        // text.
                        if ("200".equals(JsonUtils.getString("code", json))) {
                            DeviceInfo info = DeviceInfo.parse(new DeviceInfo(), json.getJSONObject("data"));
                            message.what = MSG_TRY_PLAY_SUCCESS;
                            message.obj = info;
                        } else if (json.has("msg")) {
                            message.obj = JsonUtils.getString("msg", json);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This is sent from the worker thread; the receiving handler's looper decides
                // which thread handles it.
                handler.sendMessage(message);
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is built in code rather than inflated, and is given R.id.listView as its id.
        ListView listView = new ListView(getActivity());
        listView.setId(R.id.listView);
        adapter = new GameListAdapter2(getActivity(), games, listView);
        adapter.setItemListener(this);
        listView.setAdapter(adapter);
        loadGames();
        return listView;
    }

    /** Reads the server's game list on a new thread and shows it. */
    private void loadGames() {
        final Context context = getActivity().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Games go into a local list first, and games itself is touched only on the UI
                // thread in the posted runnable.
                final List<AppInfo> loaded = new ArrayList<AppInfo>();
                boolean ok = false;
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("plat", AppConstants.PLATFORM_ID);
                    String data = ServerApi.requestGet(AppConstants.getBaseUrl() + AppConstants.VR_GAME_LIST_API, params);
                    // A null or malformed reply throws here and is caught, leaving ok false.
                    JSONArray list = JsonUtils.getJsonArray("data", new JSONObject(data));
                    for (int i = 0; i < list.length(); i++) {
                        loaded.add(AppInfo.fromJson("game", list.getJSONObject(i)));
                    }
                    ok = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean failed = !ok;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the toast shows, yet any games parsed before the error are
                        // still appended. After an early failure loaded is empty, so the list
                        // stays as it was.
                        if (failed) {
                            Toast.makeText(context, R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                        }
                        games.addAll(loaded);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onItemClick(AppInfo item) {
        // GameListAdapter2's rows have no action of their own besides their button
    }

    @Override
    public void onLocalDownloadClick(View v, AppInfo item) {
        // Delegates to GameListAdapter2 with the row's view, using the application context.
        GameListAdapter2.startDownloadWithView(getActivity().getApplicationContext(), item, v, null, true, null, null);
    }

    /**
     * Asks the server on a new thread to install the game on the device; the task is saved under the
     * key the server returns, so AskTaskManager's poll shows its result.
     */
    @Override
    public void onServerDownloadClick(final AppInfo item) {
        final Context context = getActivity().getApplicationContext();
        // Read on the UI thread from KEY_DEVICE_ID in the arguments, before the worker starts.
        final String deviceId = getArguments().getString(KEY_DEVICE_ID);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Defaults to download_fail. The text changes only on code 200 after the task is
                // saved, or to the server's msg on another code. A 200 reply without data.key
                // throws in getString before the save, so the default text shows.
                String message = context.getString(R.string.download_fail);
                try {
                    JSONObject json = new JSONObject(ServerApi.manageSoftware(deviceId, item.id, TASK_INSTALL));
                    if ("200".equals(JsonUtils.getString("code", json))) {
                        // The task is saved under the server's key so a later poll can match its
                        // result.
                        TaskInfoStore.TaskInfo task = new TaskInfoStore.TaskInfo(item, TASK_INSTALL);
                        task.key = JsonUtils.getJsonObject("data", json).getString("key");
                        TaskInfoStore.saveTaskInfo(context, task);
                        message = context.getString(R.string.install_task_sent, item.name);
                    } else if (json.has("msg")) {
                        message = JsonUtils.getString("msg", json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String text = message;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }
}
