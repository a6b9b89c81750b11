/*
 * Finishes a ViewDownloadTask on the view's UI thread. A non-empty file name leads to
 * createDownloadTask, onTaskCreated and onStarted. A null or empty name leads to onTaskCreated
 * alone plus a failure toast.
 */
package com.pelvevik.autorun.game.adapter;

import android.text.TextUtils;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tools.Logger;

class ViewDownloadResult implements Runnable {
    final ViewDownloadTask owner;
    final String fileName;

    ViewDownloadResult(ViewDownloadTask owner, String fileName) {
        this.owner = owner;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        Logger.e(GameListAdapter2.TAG, "创建下载任务");
        // Re-enabling the view first undoes startDownloadWithView's setEnabled(false) on both
        // success and failure.
        owner.view.setEnabled(true);
        if (!TextUtils.isEmpty(fileName)) {
            GameListAdapter2.createDownloadTask(owner.context, owner.appInfo, fileName, owner.showToast);
            if (owner.listener != null) {
                owner.listener.onTaskCreated();
                owner.listener.onStarted(owner.appInfo, owner.positions, owner.sizes);
            }
        } else {
            Logger.e(GameListAdapter2.TAG, "请求文件名失败");
            if (owner.listener != null) {
                owner.listener.onTaskCreated();
            }
            Toast.makeText(owner.context, R.string.download_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
