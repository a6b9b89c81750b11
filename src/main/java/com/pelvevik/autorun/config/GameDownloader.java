/*
 * Starts or resumes a game download through the shared DownloadManagerPro kept in AppConstants,
 * reporting through a four-method callback on the caller's thread. startDownload calls onStart
 * first, then normally one of onTaskUpdated, onTaskAdded or onFail. An existing task with the same
 * pack key is reused instead of adding a second one.
 */
package com.pelvevik.autorun.config;

import android.content.Context;
import android.text.TextUtils;

import com.download.manager.DownLoadTask;
import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.fragment.GameFragment;

import java.io.File;

import app.download.AppInfo;

/**
 * 游戏下载: 为游戏创建下载任务(保存到下载目录), 同一游戏已有任务时继续该任务
 */
public class GameDownloader {

    private static GameDownloader instance = null;

    public interface DownloadCallback {
        void onStart();

        void onFail();

        /** 新建了下载任务 */
        void onTaskAdded(DownLoadTask task);

        /** 该游戏已有下载任务 */
        void onTaskUpdated(DownLoadTask task);
    }

    public static synchronized GameDownloader getInstance() {
        if (instance == null) {
            instance = new GameDownloader();
        }
        return instance;
    }

    /**
     * Runs on the caller's thread, and so do the callbacks. The task is keyed by "pack_" + game
     * id; fileName is the name the server gives the file (a query part is dropped).
     */
    public void startDownload(Context context, AppInfo game, String fileName, DownloadCallback callback) {
        try {
            callback.onStart();
            // The manager is created lazily: the library's getInstance is tried first and, when it
            // returns null, a new one is built on the application context with the current
            // download directory.
            if (AppConstants.downloadManager == null) {
                AppConstants.downloadManager = DownloadManagerPro.getInstance();
                if (AppConstants.downloadManager == null) {
                    AppConstants.downloadManager = new DownloadManagerPro(context.getApplicationContext(),
                            AppConstants.DOWNLOAD_DIR_PATH);
                }
            }
            // This one key serves both the lookup of an existing task and the creation of a new
            // one.
            String pack = AppInfo.addPackPrefix(game.id);
            DownLoadTask task = GameFragment.findDownloadTask(context, pack);
            if (task != null) {
                // 暂停或失败的任务继续下载
                if (task.state == DownloadManagerPro.STATUS_PAUSED || task.state == DownloadManagerPro.STATUS_FAILED) {
                    AppConstants.downloadManager.resumeDownload(task, task.downid);
                }
                callback.onTaskUpdated(task);
                return;
            }
            // Checked only after the lookup, so an existing task is still resumed even when
            // fileName or the download URL is missing.
            if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(game.downloadUrl)) {
                callback.onFail();
                return;
            }
            int query = fileName.indexOf('?');
            // query > 0 leaves a name that starts with '?' intact, while "g.apk?v=2" becomes
            // "g.apk".
            if (query > 0) {
                fileName = fileName.substring(0, query);
            }
            String savePath = new File(AppConstants.DOWNLOAD_DIR_PATH, fileName).getAbsolutePath();
            task = AppConstants.downloadManager.addDownloadTask_Task(game.name, savePath, game.iconUrl,
                    game.downloadUrl, game.packageSize, DownLoadTask.DownLoad_Type.GAME_TYPE, pack,
                    game.launchPackage);
            if (task == null) {
                callback.onFail();
                return;
            }
            task.startUpdate();
            callback.onTaskAdded(task);
        } catch (Exception e) {
            // Any exception, including one thrown by a callback, ends in onFail, so onFail can
            // follow onTaskAdded.
            e.printStackTrace();
            callback.onFail();
        }
    }
}
