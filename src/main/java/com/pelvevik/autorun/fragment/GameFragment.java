package com.pelvevik.autorun.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;

import java.util.List;

import org.json.JSONObject;

import app.download.AppInfo;

/**
 * 游戏: 查找游戏的下载任务, 请求试玩设备
 */
public class GameFragment extends Fragment {
    private static final String TAG = GameFragment.class.getSimpleName();

    /** 请求试玩设备成功, obj 为 DeviceInfo */
    public static final int MSG_TRY_PLAY_SUCCESS = 1001;
    /** 请求试玩设备失败, obj 为提示文字 */
    public static final int MSG_TRY_PLAY_FAILED = 1002;

    /**
     * The download task whose pack is the given one ("pack_" + game id), or null.
     */
    public static DownLoadTask findDownloadTask(Context context, String pack) {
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
                Message message = handler.obtainMessage();
                message.what = MSG_TRY_PLAY_FAILED;
                message.obj = "请求试玩设备失败,请重试";
                try {
                    String data = ServerApi.getTryPlayEquip(game.id, context);
                    Logger.log(TAG, "try play equip data=" + data);
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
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
                handler.sendMessage(message);
            }
        }).start();
    }
}
