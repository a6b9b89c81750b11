/*
 * Background half of GameListAdapter2.startDownloadWithView. On its own thread it resolves the
 * file name with the blocking requestFileName. It then posts a ViewDownloadResult through
 * view.post, so the result runs on the thread that owns the view.
 */
package com.pelvevik.autorun.game.adapter;

import android.content.Context;
import android.view.View;

import app.download.AppInfo;
import com.pelvevik.autorun.tools.Logger;

class ViewDownloadTask implements Runnable {
    final Context context;
    final AppInfo appInfo;
    final View view;
    final boolean showToast;
    final GameListAdapter2.DownloadProgressListener listener;
    final int[] positions;
    final int[] sizes;

    ViewDownloadTask(AppInfo appInfo, View view, Context context, boolean showToast, GameListAdapter2.DownloadProgressListener listener, int[] positions, int[] sizes) {
        this.appInfo = appInfo;
        this.view = view;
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
            // Posting through the view means no Handler has to be supplied, unlike
            // HandlerDownloadTask.
            view.post(new ViewDownloadResult(this, fileName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
