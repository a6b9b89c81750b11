/*
 * Runs on the posted view's thread after FileNameFetcher ends. It re-enables the download view
 * that startDownload disabled. With a non-empty name it creates the download task and notifies the
 * callback. With no name it logs the failure and shows a failure toast.
 */
package com.pelvevik.autorun.game.adapter;

import android.text.TextUtils;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tools.Logger;

class FileNameCallback implements Runnable {
    final FileNameFetcher fetcher;
    final String fileName;

    FileNameCallback(FileNameFetcher fetcher, String fileName) {
        this.fetcher = fetcher;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        fetcher.view.setEnabled(true);
        if (!TextUtils.isEmpty(fileName)) {
            GameListAdapter.createDownloadTask(fetcher.context, fetcher.gameItem, fileName, fetcher.showToast);
            if (fetcher.callback != null) {
                fetcher.callback.onTaskCreated();
            }
        } else {
            Logger.error(GameListAdapter.TAG, "请求文件名失败");
            Toast.makeText(fetcher.context, R.string.download_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
