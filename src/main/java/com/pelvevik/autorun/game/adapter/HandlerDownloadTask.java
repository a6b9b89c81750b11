/*
 * Background half of GameListAdapter2.startDownloadWithHandler. On its own thread it runs the
 * blocking requestFileName for appInfo.downloadUrl. It then posts a HandlerDownloadResult carrying
 * itself and the name to handler, so all UI work happens on the handler's thread.
 */
package com.pelvevik.autorun.game.adapter;

import android.content.Context;
import android.os.Handler;

import app.download.AppInfo;
import com.pelvevik.autorun.tools.Logger;

class HandlerDownloadTask implements Runnable {
    final Context context;
    final AppInfo appInfo;
    final Handler handler;
    final boolean showToast;
    final GameListAdapter2.DownloadProgressListener listener;
    /**
     * positions and sizes carry the caller's location and outLocation arrays, unchanged, to
     * onStarted.
     */
    final int[] positions;
    final int[] sizes;

    HandlerDownloadTask(AppInfo appInfo, Handler handler, Context context, boolean showToast, GameListAdapter2.DownloadProgressListener listener, int[] positions, int[] sizes) {
        this.appInfo = appInfo;
        this.handler = handler;
        this.context = context;
        this.showToast = showToast;
        this.listener = listener;
        this.positions = positions;
        this.sizes = sizes;
    }

    @Override
    public void run() {
        try {
            Logger.e(GameListAdapter2.TAG, "创建下载任务 111111");
            String fileName = GameListAdapter2.requestFileName(appInfo.downloadUrl);
            handler.post(new HandlerDownloadResult(this, fileName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
