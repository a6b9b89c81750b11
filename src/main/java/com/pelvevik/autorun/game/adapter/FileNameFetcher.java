/*
 * Runs on a background thread started by GameListAdapter.startDownload and fetches a file name
 * before the download task is created. It connects to the item's download URL and, on HTTP 200,
 * takes the last path segment of the connection's URL as the name. Any other code or any exception
 * leaves the name null. Either way it posts a FileNameCallback to the view, which carries the
 * result to the UI thread.
 */
package com.pelvevik.autorun.game.adapter;

import android.content.Context;
import android.view.View;

import app.download.AppInfo;
import com.pelvevik.autorun.tools.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

class FileNameFetcher implements Runnable {
    final AppInfo gameItem;
    final View view;
    final Context context;
    final boolean showToast;
    final GameListAdapter.TaskCallback callback;

    FileNameFetcher(AppInfo item, View v, Context c, boolean shouldToast, GameListAdapter.TaskCallback callback) {
        this.gameItem = item;
        this.view = v;
        this.context = c;
        this.showToast = shouldToast;
        this.callback = callback;
    }

    @Override
    public void run() {
        String fileName = null;
        URLConnection conn = null;
        try {
            URL url = new URL(gameItem.downloadUrl);
            conn = url.openConnection();
            // Six-second connect and read limits bound how long the button stays disabled.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.connect();
            HttpURLConnection connection = (HttpURLConnection) conn;
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // After connect, getURL reflects any redirects that were followed, so the name
                // comes from the final address. E.g. a file part of /dl/game.apk gives game.apk.
                String path = conn.getURL().getFile();
                fileName = path.substring(path.lastIndexOf('/') + 1);
                Logger.error(GameListAdapter.TAG, "下载前请求文件名:" + fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        }
        // Posted outside the try, so the callback runs and re-enables the view on success and on
        // failure alike.
        view.post(new FileNameCallback(this, fileName));
    }
}
