// Stand-in for the com.download.manager library's DownLoadTask: one download record (id, state, sizes, names, url).
package com.download.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A download task. The state codes are those the app reads: 1 pending, 2 running, 4 paused,
 * 8 successful and 16 failed. Fields are written by the manager's download thread.
 */
public class DownLoadTask {

    public enum DownLoad_Type {
        ALL_TYPE(0), GAME_TYPE(1), FUZHU_TYPE(2), UPLOAD_TYPE(3);

        private final int value;

        DownLoad_Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public long downid;
    public volatile int state = DownloadManagerPro.STATUS_PENDING;
    // 进度文字, 如 "45%"
    public volatile String progress = "0%";
    // 文件总大小(字节), 未知时为 "-1" 或空
    public volatile String gameSize;
    public volatile long downedSize;
    public String gamename;
    // 游戏包名
    public String gamepack;
    // 任务标识(如 "pack_" + 游戏id)
    public String pack;
    public String icon;
    // 保存路径(完整路径)
    public String fileName;
    public String downUrl;
    // 上次进度回调以来收到的字节数
    public volatile int bufSize;
    public int down_type;

    volatile int reason;
    volatile boolean updating = true;

    public static long getGameSize(String gameSize) {
        try {
            return Long.parseLong(gameSize.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The size received in one second, as text: 256000 gives "250.00KB/s".
     */
    public static String countDownloadSpeed(int size) {
        return DownloadManagerPro.getAppSize(size) + "/s";
    }

    public static boolean isSuccess(int state) {
        return state == DownloadManagerPro.STATUS_SUCCESSFUL;
    }

    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.delete();
    }

    public int getDownloadProgress() {
        long total = getGameSize(gameSize);
        if (total <= 0) {
            return state == DownloadManagerPro.STATUS_SUCCESSFUL ? 100 : 0;
        }
        return (int) Math.min(100, downedSize * 100 / total);
    }

    public boolean isApkFile() {
        return fileName != null && fileName.toLowerCase(Locale.US).endsWith(".apk");
    }

    /**
     * Opens the system installer for the downloaded file.
     */
    public void install(Context context) {
        File file = new File(fileName);
        if (!file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Progress of this task is reported to the manager's progress listener again.
     */
    public void startUpdate() {
        updating = true;
    }

    /**
     * No more progress reports for this task.
     */
    public void stopUpdate() {
        updating = false;
    }

    JSONObject toJson() throws Exception {
        JSONObject json = new JSONObject();
        json.put("downid", downid);
        json.put("state", state);
        json.put("reason", reason);
        json.put("gameSize", gameSize);
        json.put("downedSize", downedSize);
        json.put("gamename", gamename);
        json.put("gamepack", gamepack);
        json.put("pack", pack);
        json.put("icon", icon);
        json.put("fileName", fileName);
        json.put("downUrl", downUrl);
        json.put("down_type", down_type);
        return json;
    }

    static DownLoadTask fromJson(JSONObject json) {
        DownLoadTask task = new DownLoadTask();
        task.downid = json.optLong("downid");
        task.state = json.optInt("state", DownloadManagerPro.STATUS_PAUSED);
        task.reason = json.optInt("reason");
        task.gameSize = json.optString("gameSize", null);
        task.downedSize = json.optLong("downedSize");
        task.gamename = json.optString("gamename", null);
        task.gamepack = json.optString("gamepack", null);
        task.pack = json.optString("pack", null);
        task.icon = json.optString("icon", null);
        task.fileName = json.optString("fileName", null);
        task.downUrl = json.optString("downUrl", null);
        task.down_type = json.optInt("down_type");
        return task;
    }

    void updateProgressText() {
        progress = getDownloadProgress() + "%";
    }
}
