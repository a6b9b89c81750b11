/*
 * Finishes a HandlerDownloadTask on the handler's thread. A non-empty file name creates the
 * download and sends the listener onTaskCreated, then onStarted. A null or empty name still sends
 * onTaskCreated, then shows a failure toast.
 */
package com.pelvevik.autorun.game.adapter;

import android.text.TextUtils;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tools.Logger;

class HandlerDownloadResult implements Runnable {
    final HandlerDownloadTask task;
    final String fileName;

    HandlerDownloadResult(HandlerDownloadTask task, String fileName) {
        this.task = task;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        Logger.e(GameListAdapter2.TAG, "创建下载任务");
        // TextUtils.isEmpty covers both the null from a failed request and the empty name from a
        // URL ending in a slash.
        if (!TextUtils.isEmpty(fileName)) {
            GameListAdapter2.createDownloadTask(task.context, task.appInfo, fileName, task.showToast);
            if (task.listener != null) {
                task.listener.onTaskCreated();
                task.listener.onStarted(task.appInfo, task.positions, task.sizes);
            }
        } else {
            Logger.e(GameListAdapter2.TAG, "请求文件名失败");
            if (task.listener != null) {
                task.listener.onTaskCreated();
            }
            Toast.makeText(task.context, R.string.download_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
