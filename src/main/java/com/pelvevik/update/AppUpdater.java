/*
 * Fetches an APK over HTTP and opens the system package installer on it. checkAndUpdate is the
 * entry point. If a non-empty file with the given name is already in AppConstants.appFilePath, it
 * calls installApk at once on the calling thread. Otherwise it starts a background thread that
 * runs download, and only on success posts installApk back to the activity's UI thread. The File
 * built in checkAndUpdate is the only thing download and installApk share.
 */
package com.pelvevik.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK at a known URL into the app's file directory under the given name and hands it
 * to the installer. A file already there from an earlier download is installed without fetching it
 * again.
 */
public class AppUpdater {
    private static final String TAG = "AppUpdater";

    /**
     * The activity serves three roles: the Context for FileProvider, the starter of the installer
     * intent, and the way back to the UI thread after a download.
     */
    private Activity activity;
    private String apkUrl;
    private String apkName;

    public AppUpdater(Activity activity, String apkUrl, String apkName) {
        this.activity = activity;
        this.apkUrl = apkUrl;
        this.apkName = apkName;
    }

    public void checkAndUpdate() {
        final File apkFile = new File(AppConstants.appFilePath, apkName);
        // A file of length 0 falls through to a fresh download instead of being handed to the
        // installer.
        if (apkFile.exists() && apkFile.length() > 0) {
            installApk(apkFile);
            return;
        }
        // Network I/O runs on its own unnamed thread, and checkAndUpdate returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (download(apkFile)) {
                    // startActivity is posted to the UI thread. When download returns false,
                    // nothing is posted and no installer appears.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            installApk(apkFile);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Writes to a ".tmp" file first, so a broken download never looks like a finished APK.
     */
    private boolean download(File apkFile) {
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        File tmpFile = new File(apkFile.getPath() + ".tmp");
        try {
            // Creates the target directory if needed. The boolean from mkdirs is not checked,
            // because an existing directory also returns false.
            apkFile.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(apkUrl).openConnection();
            // Both limits are 10 seconds. A stalled connect or read throws, the catch below
            // reports failure, and the tmp file is deleted.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any status other than 200, for example 404, returns false before a tmp file is
            // opened.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.e(TAG, "download failed, code=" + conn.getResponseCode());
                return false;
            }
            is = conn.getInputStream();
            fos = new FileOutputStream(tmpFile);
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 only at end of stream, so the loop copies every chunk until then.
            while ((len = is.read(buf)) >= 0) {
                fos.write(buf, 0, len);
            }
            // The streams are closed before the rename so the tmp file holds every written byte.
            // The closeQuietly calls in finally then see already-closed streams.
            fos.close();
            is.close();
            // The rename's result becomes the method's result, so a failed rename counts as a
            // failed download.
            return tmpFile.renameTo(apkFile);
        } catch (Exception e) {
            e.printStackTrace();
            tmpFile.delete();
            return false;
        } finally {
            NetworkUtils.closeQuietly(fos);
            NetworkUtils.closeQuietly(is);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void installApk(File apkFile) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri contentUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentUri = FileProvider.getUriForFile(activity, "com.myt.zeus.fileProvider", apkFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                contentUri = Uri.fromFile(apkFile);
            }
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            // Any exception here, such as no activity handling the intent, is printed and dropped,
            // so the caller never learns the install did not start.
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
