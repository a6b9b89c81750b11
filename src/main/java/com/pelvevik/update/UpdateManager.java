/*
 * Checks a server for a newer APK, downloads it, verifies its MD5 and launches the system
 * installer. checkUpdate parses the server reply on a background thread and posts a message to the
 * handler built in the constructor, which shows the update dialog. The dialog's upgrade button
 * calls startDownload, whose thread chooses resumeDownload into the prepared storage directory or
 * downloadFile into the app's private files, then compares checksums. Worker threads and the
 * handler share state through fields such as progress, downloadCancelled, storageReady, saveDir
 * and saveFileName. checkUpdate must succeed before startDownload, because it sets apkUrl,
 * saveFileName and serverMd5.
 */
package com.pelvevik.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.tools.PrefUtils;
import com.myt.zeus.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UpdateManager {
    private static final String TAG = "c";
    /**
     * Message codes 0 to 7 come from the download threads and checkStorage; several of them (idle
     * and the storage codes) are received but change nothing in the handler.
     */
    private static final int MSG_IDLE = 0;
    //刷新进度条
    private static final int MSG_PROGRESS = 1;
    //下载完成
    private static final int MSG_DOWNLOAD_DONE = 2;
    //存储不可用
    private static final int MSG_STORAGE_UNAVAILABLE = 3;
    //存储共享中
    private static final int MSG_STORAGE_SHARED = 4;
    //无法创建目录
    private static final int MSG_DIR_FAILED = 5;
    //存储空间不足
    private static final int MSG_RESUME = 6;
    //md5检验失败
    private static final int MSG_MD5_MISMATCH = 7;

    /**
     * Codes for check results; the failure and no-update codes are only sent when the check was
     * started manually, so that automatic checks stay silent.
     */
    private static final int MSG_CHECK_FAILED = 201;
    private static final int MSG_NO_UPDATE = 202;
    private static final int MSG_SHOW_UPDATE = 203;
    /**
     * Preference keys written by createAndCheck and checkUpdate; KEY_VERSION_IS_NOW becomes true
     * once the server sends nonzero versions, before the versions are compared.
     */
    public static final String KEY_SERVER_VERSION = "server_version";
    public static final String KEY_VERSION_IS_NOW = "verson_is_now";
    public static final String KEY_DOWNLOAD_URL = "download_url";

    private Context context;
    private Handler handler;
    /**
     * Static, so its value is shared by every instance. A download thread sets it from
     * storage.getDirectory(), and installApk and updateNotification read it to locate the APK.
     */
    public static File saveDir;
    /**
     * Replaced with a new helper on every checkStorage call, so it is null until the first
     * download starts.
     */
    StorageHelper storage;

    /**
     * Chooses where installApk looks: true means the file is in saveDir (resume path), false means
     * the app's private files directory (downloadFile path).
     */
    public boolean storageReady;
    private String serverVersion;
    private String minVersion;
    /**
     * Percentage from 0 to 100, written by the download thread and read by the handler on
     * MSG_PROGRESS rather than passed inside the message.
     */
    private int progress;
    private Thread downloadThread;
    private String saveFileName = "";
    private String updateLog = "";
    public String apkUrl = "";
    public String serverUrl = "";
    private int fileSize;
    private int downloadedBytes;
    /**
     * Polled by both download loops after each chunk; cancelUpdate, stopDownload and exitApp set
     * it, and startDownload clears it.
     */
    public boolean downloadCancelled = false;
    private boolean forceUpdate = false;
    private String serverMd5 = "";
    /**
     * Counts every checksum attempt made by this instance, so the first failure shows one message
     * and each retry shows the other.
     */
    private int md5CheckCount = 0;
    /**
     * Copied from checkUpdate's argument; it decides whether the no-update and check-failed toasts
     * appear.
     */
    private boolean manualCheck = false;
    /**
     * Together with a non-empty updateLog, gates whether showUpdateDialog fills the title and body
     * from parseUpdateLog.
     */
    private boolean showUpdateLog = true;
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * Throttle state for updateNotification: the last percentage that was posted and the time it
     * was posted, in milliseconds.
     */
    private int lastNotifyProgress = 0;
    private long lastNotifyTime = 0;

    private UpdateListener listener = null;
    /**
     * The handler sets this to null once a download succeeds or fails its checksum; startDownload
     * assigns a fresh task before it starts its thread.
     */
    private Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            storageReady = checkStorage();
            if (storageReady) {
                saveDir = storage.getDirectory();
                long freeSpace = storage.getAvailableSpace();
                long fileSize = getRemoteFileSize();
                if (freeSpace >= fileSize) {
                    resumeDownload();
                    return;
                }
                handler.sendEmptyMessage(MSG_RESUME);
            }
            downloadFile();
        }
    };
    private AlertDialog updateDialog;
    private ProgressBar progressBar;
    /**
     * Time of the last back press on a forced-update dialog, used to require two presses within
     * 2000 ms before the app exits.
     */
    private long lastBackPressTime;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the object must
     * be built on a thread that has one (normally the UI thread). Every dialog, toast and install
     * step runs there.
     */
    public UpdateManager(Context context, UpdateListener listener) {
        this.context = context;
        this.listener = listener;
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_IDLE:
                        break;
                    case MSG_PROGRESS:
                        // The percentage is taken from the shared field, so if several progress
                        // messages are queued they all show the newest value.
                        updateNotification(context.getString(R.string.update_dlg_title), progress, 100);
                        break;
                    // Order matters: the listener is told first, the notification is pushed to 100
                    // (which attaches the install intent), the dialog and notification are
                    // removed, the installer is started, and then the process ends.
                    case MSG_DOWNLOAD_DONE:
                        if (listener != null)
                            listener.onDownloadFinished(forceUpdate);
                        downloadTask = null;
                        updateNotification(context.getString(R.string.update_dlg_title), 100, 100);
                        dismissDialog();
                        cancelNotification();
                        installApk(); //安装APK
                        exitApp();
                        break;
                    case MSG_STORAGE_UNAVAILABLE:
                        break;
                    case MSG_STORAGE_SHARED:
                        break;
                    case MSG_DIR_FAILED:
                        break;
                    case MSG_RESUME:
                        break;
                    // For a forced update the dialog stays behind the failure dialog, so the user
                    // cannot return to the app; msg.obj carries the text chosen by the download
                    // thread.
                    case MSG_MD5_MISMATCH:
                        downloadTask = null;
                        if (!forceUpdate)
                            dismissDialog();
                        cancelNotification();
                        String desc = (String) msg.obj;
                        showFailDialog(desc);
                        break;
                    case MSG_CHECK_FAILED:
                        Toast.makeText(context, R.string.myinfo_update_tips0, Toast.LENGTH_SHORT).show();
                        break;
                    case MSG_NO_UPDATE:
                        Toast.makeText(context, R.string.myinfo_update_tips1, Toast.LENGTH_SHORT).show();
                        break;
                    case MSG_SHOW_UPDATE:
                        showUpdateDialog();
                        break;

                }
            }
        };

    }

    // 是否最新版本设置一次到false
    public static UpdateManager createAndCheck(Activity activity, UpdateListener listener) {
        // Resets the is-now flag before checking; if construction or the check throws, the
        // exception is printed and null is returned.
        UpdateManager c = null;
        try {
            PrefUtils.putBoolean(activity, KEY_VERSION_IS_NOW, false);
            c = new UpdateManager(activity, listener);
            c.checkUpdate(false); // 自动检测升级;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Fetches "version min url size md5 log" as one line split on single spaces; the log is the
     * sixth token, so any text after another space is dropped. A reply with fewer than six fields
     * throws at the index read and ends in the failure path.
     */
    public void checkUpdate(boolean manualCheck) {

        // Reset before each check so a forced flag from an earlier check does not carry over when
        // the server no longer demands one.
        this.forceUpdate = false; //默认是false
        this.manualCheck = manualCheck;
        // When offline no thread starts and onCheckFailed runs at once on the caller's thread,
        // with no toast even for a manual check.
        if (NetworkUtils.isNetworkAvailable(context)) {
            if (listener != null)
                listener.onCheckStart();
            // Listener callbacks from here on (onCheckFinished, onCheckFailed) run on this
            // background thread, not on the UI thread; only the toasts and the dialog go through
            // the handler.
            new Thread() {
                @Override
                public void run() {
                    try {
                        Logger.debug(TAG, "startCheckUpdate1111");

                        // The timestamp parameter makes each request URL unique, so no cached
                        // reply is reused; the channel id is sent as "sp".
                        String url = AppConstants.UPDATE_CHECK_URL + "&time=" + System.currentTimeMillis() + "&sp=" + AppConstants.getChannelId(context);
                        Logger.info(TAG, "update url=" + url);
                        String respString = NetworkUtils.readText(NetworkUtils.openUrl(url));   //读取
                        if (respString != null) {
                            Logger.debug(TAG, "getupdateinfo = " + respString);
                            String[] infoArray = respString.split(" ");  // 版本信息之间是空格
                            // 数组至少应该有两个元素
                            if (infoArray.length > 1) {
                                infoArray[0] = infoArray[0].trim();  // 服务器版本
                                infoArray[1] = infoArray[1].trim(); // 最低版本
                                serverVersion = infoArray[0]; //当前服务器apk最新版本
                                minVersion = infoArray[1]; // 本地版本小于最低版本则直接进行强制升级，就点击不了取消按钮

                                Logger.debug(TAG, "server_version = " + serverVersion);

                                // Read before the zero check, so a reply missing the md5 field
                                // fails here even when both versions are valid.
                                serverMd5 = infoArray[4];

                                // A server version or minimum version that parses to 0 means no
                                // update is offered; a non-numeric value throws
                                // NumberFormatException and goes to the failure path.
                                if (Float.compare(Float.valueOf(serverVersion), 0) == 0
                                        || Float.compare(Float.valueOf(minVersion), 0) == 0) {
                                    if (listener != null)
                                        listener.onCheckFinished(false, false);
                                    return;
                                }

                                // Stored only after both versions pass the zero check, so the
                                // saved server version and URL are always from a usable reply.
                                PrefUtils.putString(context, KEY_SERVER_VERSION, serverVersion);
                                PrefUtils.putBoolean(context, KEY_VERSION_IS_NOW, true);
                                PrefUtils.putString(context, KEY_DOWNLOAD_URL, infoArray[2]);// apk 的下载url

                                // Versions compare as floats: with app "1.5" and server "1.6" the
                                // result is negative and an update is offered; with an equal or
                                // higher app version the method returns here.
                                if (infoArray[0] != null && Float.compare(Float.valueOf(AppConstants.APP_VERSION), Float.valueOf(serverVersion))>= 0) {
                                        Logger.debug(TAG, "checkUpdate() 不需要更新");
                                        if (manualCheck) {
                                            handler.sendEmptyMessage(MSG_NO_UPDATE); // 无新版本
                                        }
                                        if (listener != null) {
                                            listener.onCheckFinished(false, false);
                                        }
                                        return;


                                }

                                Logger.debug(TAG, "checkUpdate() 需要更新");
                                // Example: minimum "2.0" against app "1.5" gives 2.0 > 1.5, so the
                                // update is forced and the dialog loses its close button.
                                forceUpdate = isForceUpdate();
                                // Gives one file name per server version, e.g. the package name
                                // plus "_1.6.apk", which lets resumeDownload continue a partial
                                // file of the same version.
                                saveFileName = context.getPackageName() + "_" + serverVersion + ".apk";
                                updateLog = infoArray[5];

                                Logger.debug(TAG, "checkUpdate() saveFileName=" + saveFileName);

                                if (infoArray[2] != null) {
                                    apkUrl = infoArray[2];
                                    Logger.debug(TAG, "checkUpdate() apkUrl=" + apkUrl);
                                    // A size field that is not an integer throws here, after the
                                    // URL is stored but before the dialog is requested, ending in
                                    // the failure path.
                                    fileSize = Integer.valueOf(infoArray[3]); // 通过String 强制转int
                                    // The dialog message is posted before onCheckFinished runs,
                                    // but the dialog itself appears only when the UI thread
                                    // handles it.
                                    handler.sendEmptyMessage(MSG_SHOW_UPDATE);
                                    if (listener != null)
                                        listener.onCheckFinished(true, forceUpdate);
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.debug(TAG, "Exception err = " + e.toString());
                    }
                    //异常或解析失败，通知失败
                    Logger.debug(TAG, "check fail");
                    // Reached on any exception, on a null reply, or on a reply with fewer than two
                    // space-separated fields.
                    if (manualCheck) {
                        handler.sendEmptyMessage(MSG_CHECK_FAILED);
                    }
                    if (listener != null)
                        listener.onCheckFailed();
                }
            }.start();
        } else {
            if (listener != null)
                listener.onCheckFailed();
        }
    }

    /**
     * Does not dismiss the dialog; the close button's click handler dismisses it before calling
     * this.
     */
    private void cancelUpdate() {
        downloadCancelled = true;
        if (listener != null)
            listener.onUpdateCancelled(forceUpdate);
        cancelNotification();
    }

    /**
     * Each call starts a new thread. The notification is created at 0% first, which also attaches
     * the dialog's progress bar to later updates.
     */
    public void startDownload() {
        updateNotification(context.getString(R.string.update_dlg_title), 0, 100);

        downloadTask = new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onDownloadStart(forceUpdate);
                // onDownloadStart has just run on this download thread; the storage check then
                // decides between resuming into the prepared directory and a full download into
                // private files.
                storageReady = checkStorage();
                if (storageReady) {
                    saveDir = storage.getDirectory();
                    long freeSpace = storage.getAvailableSpace();
                    long fileSize = getRemoteFileSize();
                    // getRemoteFileSize returns 0 on any failure, so a failed size query always
                    // passes this test and takes the resume path.
                    if (freeSpace >= fileSize) {
                        resumeDownload();
                        return;
                    }
                    handler.sendEmptyMessage(MSG_RESUME);
                    // Cleared so that installApk looks for the file in the private files
                    // directory, where downloadFile writes it.
                    storageReady = false;
                }
                downloadFile();
            }
        };
        // Cleared before the thread starts so that a cancel from an earlier download does not stop
        // the new one at its first chunk.
        downloadCancelled = false;
        downloadThread = new Thread(downloadTask);
        downloadThread.start();
    }

    public void stopDownload() {
        downloadCancelled = true;
        cancelNotification();
    }

    /**
     * Returns false when either version fails to parse, so an unreadable minimum version never
     * forces an update.
     */
    private boolean isForceUpdate() {
        boolean isForce = false;
        try {
            Float mv = Float.valueOf(minVersion);
            Float cv = Float.valueOf(AppConstants.APP_VERSION);
            isForce = (mv > cv);

        } catch (Exception e) {
        }
        return isForce;
    }

    private boolean checkMd5() {
        return checkMd5(storage.dirPath + saveFileName);
    }

    /**
     * The counter rises before hashing, so an exception still counts as an attempt. The comparison
     * trims and ignores case, so "ABC1\n" matches "abc1".
     */
    private boolean checkMd5(String filePath) {
        try {
            md5CheckCount++;

            String file_md5 = Md5Util.fileMd5(filePath);
            Logger.debug(TAG, "updatemanager  file_md5 = " + file_md5 + "  server_md5 = " + serverMd5);
            boolean res = file_md5.trim().equalsIgnoreCase(serverMd5.trim());
            Logger.debug(TAG, "res = " + res);
            return res;
        } catch (Exception e) {

        }
        return false;
    }


    /**
     * Downloads the whole file again into the app's private files with MODE_PRIVATE, replacing any
     * earlier copy; no Range header is sent.
     */
    private void downloadFile() {
        FileOutputStream fos = null;
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            fos = context.openFileOutput(saveFileName, Context.MODE_PRIVATE);
            URL url = new URL(apkUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setUseCaches(false);
            // Asking for identity encoding keeps the body uncompressed, so getContentLength
            // reports the real byte count instead of -1 for a gzip body that the connection
            // decompresses.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(5*1000);
            conn.connect();
            int total = conn.getContentLength();
            // When the length is unknown (-1) no body is read, the file stays empty, and the
            // checksum below fails, which reports a mismatch.
            if (-1 != total) {
                int currentTotal = 0;
                int len;
                is = conn.getInputStream();
                byte buf1[] = new byte[2048];
                //do循环先执行循环体的语句，while循环先执行循环条件的语句。
                do {
                    // The do-while tests the cancel flag only after a chunk is written, so at
                    // least one read happens even when the download was already cancelled.
                    len = is.read(buf1);
                    Logger.info(TAG,"buf1 size="+buf1.length+","+len);
                    if (len < 0) {
                        break;
                    } else {
                        currentTotal += len;
                        //下载进度=（currentTotal/total）*100
                        progress = (int) (((float) currentTotal / (float) total) * 100);
                        // Example: 500,000 of 2,000,000 bytes gives 0.25 × 100 = 25. A message
                        // goes out for every 2048-byte chunk; updateNotification throttles them.
                        handler.sendEmptyMessage(MSG_PROGRESS);
                        fos.write(buf1, 0, len);
                    }
                } while (!downloadCancelled);
                fos.close();
                is.close();
            }
            // A cancelled download sends nothing, so no dialog or install follows and the partial
            // file is left in place.
            if (!downloadCancelled) {
                File savedFile = new File(context.getFilesDir(), saveFileName);
                if (checkMd5(savedFile.getAbsolutePath())) {
                    handler.sendEmptyMessage(MSG_DOWNLOAD_DONE);
                } else {
                    // The bad file is deleted here, so a retry from showFailDialog downloads from
                    // the start.
                    savedFile.delete();
                    // Example: the first failed check leaves md5CheckCount at 1 and shows
                    // update_tips4; after a retry it is 2 and update_tips5 is shown.
                    String desc = (md5CheckCount <= 1 ? context.getString(R.string.update_tips4)
                            : context.getString(R.string.update_tips5));
                    Message msg = new Message();
                    msg.what = MSG_MD5_MISMATCH;
                    msg.obj = desc;
                    handler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            // Network and I/O errors reuse the checksum-failure message and dialog, so the user is
            // offered the same retry or give-up choice.
            if (!downloadCancelled)
                handler.obtainMessage(MSG_MD5_MISMATCH, context.getString(R.string.update_tips4)).sendToTarget();
        } finally {
            NetworkUtils.closeQuietly(fos);
            NetworkUtils.closeQuietly(is);
            if (conn != null)
                conn.disconnect();
        }

    }

    /**
     * Appends to an existing partial file in saveDir with an HTTP Range request, so an earlier
     * interrupted download of the same version continues where it stopped.
     */
    private void resumeDownload() {
        File saveFile = new File(saveDir, saveFileName);

        HttpURLConnection conn = null;
        InputStream is = null;
        RandomAccessFile outStream = null;

        try {
            int fileSize = getRemoteFileSize();

            // The current file length is the resume offset; a missing file has length 0, which
            // requests the whole file.
            int downloadedSize = (int) saveFile.length();

            // When the file is already at least the remote size (including when the size query
            // failed and returned 0), no request is made and the file goes straight to the
            // checksum.
            if (downloadedSize < fileSize) {
                URL url = new URL(apkUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setRequestMethod("GET");
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept-Encoding", "identity");
                // Example: a 10,000,000-byte file with 4,000,000 bytes on disk requests
                // "bytes=4000000-9999999".
                conn.setRequestProperty("Range", "bytes=" + downloadedSize + "-" + (fileSize - 1));
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(5 * 1000);
                conn.connect();

                int contentLength = conn.getContentLength();
                if (-1 != contentLength) {
                    is = conn.getInputStream();
                    // "rwd" mode writes file content to the device synchronously; the seek places
                    // new bytes right after the existing ones.
                    outStream = new RandomAccessFile(saveFile, "rwd");
                    outStream.seek(downloadedSize);

                    byte buf[] = new byte[8192];
                    int readSize = 0;

                    // Unlike downloadFile, this loop checks for cancel after writing, and each
                    // 8192-byte chunk sends a progress message.
                    while ((readSize = is.read(buf)) >= 0) {
                        downloadedSize += readSize;

                        downloadedBytes = downloadedSize;
                        // The percentage fits in a byte because it is at most 100. Example:
                        // 4,008,192 of 10,000,000 bytes gives 40.
                        progress = (byte) (((float) downloadedSize / (float) fileSize) * 100);
                        handler.sendEmptyMessage(MSG_PROGRESS);
                        outStream.write(buf, 0, readSize);

                        if (downloadCancelled)
                            break;
                    }

                    outStream.close();
                    is.close();
                }

            }

            if (!downloadCancelled) {
                // Unlike downloadFile, a mismatch here does not delete the file; showFailDialog
                // deletes it later, whichever button is chosen.
                if (checkMd5()) {
                    handler.sendEmptyMessage(MSG_DOWNLOAD_DONE);
                    Logger.debug(TAG, "updatemanager md5码是一样的");
                } else {
                    Logger.debug(TAG, "updatemanager md5码不一样");
                    String desc = (md5CheckCount <= 1 ? context.getString(R.string.update_tips4)
                            : context.getString(R.string.update_tips5));
                    Message msg = new Message();
                    msg.what = MSG_MD5_MISMATCH;
                    msg.obj = desc;
                    handler.sendMessage(msg);
                }
            }

        } catch (Exception e) {
            Logger.debug(TAG, "Exception e :" + e.toString());
            // A cancel that breaks a stream mid-read stays silent; any other failure shows the
            // retry dialog.
            if (!downloadCancelled)
                handler.obtainMessage(MSG_MD5_MISMATCH, context.getString(R.string.update_tips4)).sendToTarget();
        } finally {
            NetworkUtils.closeQuietly(outStream);
            NetworkUtils.closeQuietly(is);
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Sets the cancel flag and clears the UI before System.exit(0) ends the whole process,
     * including any running download thread.
     */
    private void exitApp() {
        try {
            downloadCancelled = true;
            dismissDialog();
            cancelNotification();
            System.exit(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Issues a separate GET only to read its length. Returns 0 for a non-200 response or any
     * exception, and -1 when the server sends no length; only the connect timeout of 3000 ms is
     * set.
     */
    private int getRemoteFileSize() {
        int size = 0;

        HttpURLConnection conn = null;
        try {
            URL url = new URL(apkUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestMethod("GET");
            int state = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == state) {
                size = conn.getContentLength();
            }
            conn.disconnect();
        } catch (Exception e) {
            if (conn != null)
                conn.disconnect();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return size;
    }

    /**
     * Clearing progressBar stops updateNotification from touching the view of a dismissed dialog.
     */
    private void dismissDialog() {
        try {
            if (updateDialog != null) {
                updateDialog.dismiss();
                updateDialog = null;
                progressBar = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Id 0 matches the id used by updateNotification, so this removes the download notification.
     */
    private void cancelNotification() {
        try {
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void installApk() {
        if (storageReady) {
            File saveFile = new File(saveDir, saveFileName);
            // If the file is missing nothing happens, yet the handler still exits the app
            // afterwards.
            if (!saveFile.exists()) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Uri contentUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentUri = FileProvider.getUriForFile(context, "com.myt.zeus.fileProvider", saveFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Logger.info(TAG, "contentUri=" + contentUri.toString());
            } else {
                contentUri = Uri.fromFile(saveFile);
            }

            intent.setDataAndType(contentUri,
                    "application/vnd.android.package-archive");
            context.startActivity(intent);
        } else {
            // The file lives in the app's private files directory, written by downloadFile.
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.intent.action.VIEW");
            Uri contentUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File publicFile = new File(context.getFilesDir().getAbsolutePath() + "/" + saveFileName);
                contentUri = FileProvider.getUriForFile(context, "com.myt.zeus.fileProvider", publicFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");//apk 的mime type
            } else {
                new File(context.getFilesDir(), saveFileName).setReadable(true, false);
                intent.setDataAndType(Uri.parse("file://" + context.getFilesDir().getAbsolutePath() + "/" + saveFileName), "application/vnd.android.package-archive");
            }
            context.startActivity(intent);
        }
    }

    /**
     * Prepares the download directory under AppConstants.appFilePath and reports storage state;
     * checkStorage creates a new one for each download.
     */
    public class StorageHelper {

        /**
         * State codes (1 to 3) and the directory results (10, 20) are distinct values, so
         * prepareDirectory can return either kind and checkStorage can tell them apart.
         */
        public final static int STATE_MOUNTED = 1;
        public final static int STATE_SHARED = 2;
        public final static int STATE_UNAVAILABLE = 3;

        public final static int RESULT_DIR_READY = 10;
        public final static int RESULT_DIR_FAILED = 20;

        /**
         * Starts empty, so prepareDirectory turns it into AppConstants.appFilePath; calling
         * prepareDirectory twice on one helper would prepend that path twice.
         */
        public String dirPath = "";
        public File dirFile;

        /**
         * Measures free space on the external storage root, not on dirFile itself.
         */
        public long getAvailableSpace() {
            long available = 0;
            File dir = Environment.getExternalStorageDirectory();
            StatFs fs = new StatFs(dir.getPath());
            int blockSize = fs.getBlockSize();
            int blockCount = fs.getAvailableBlocks();
            // Both factors are widened to long before multiplying; e.g. 4096 × 1,000,000 =
            // 4,096,000,000 would overflow an int.
            available = ((long) blockSize) * ((long) blockCount);
            return available;
        }

        public File getDataDirectory() {
            return Environment.getDataDirectory();
        }

        /**
         * Null until prepareDirectory has seen mounted storage.
         */
        public File getDirectory() {
            return dirFile;
        }

        public int getStorageState() {
            int result;
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                result = STATE_MOUNTED;
            } else if (state.equals(Environment.MEDIA_SHARED)) {
                result = STATE_SHARED;
            } else {
                result = STATE_UNAVAILABLE;
            }
            return result;
        }

        /**
         * Returns STATE_SHARED or STATE_UNAVAILABLE unchanged when storage is not mounted, or
         * RESULT_DIR_READY / RESULT_DIR_FAILED after trying to create the directory.
         */
        public int prepareDirectory() {
            int result = getStorageState();

            if (STATE_MOUNTED == result) {
                dirPath = AppConstants.appFilePath + dirPath;
                dirFile = new File(dirPath);
                // mkdirs also creates missing parent directories; an existing directory counts as
                // ready without checking that it can be written.
                if (!dirFile.exists()) {
                    if (dirFile.mkdirs())
                        result = RESULT_DIR_READY;
                    else
                        result = RESULT_DIR_FAILED;
                } else {
                    result = RESULT_DIR_READY;
                }
            }
            return result;
        }

    }

    /**
     * Maps the helper's code to a boolean and posts the matching storage message, which the
     * handler ignores; only RESULT_DIR_READY returns true.
     */
    private boolean checkStorage() {
        // check storage and dir
        storage = new StorageHelper();
        int res = storage.prepareDirectory();
        if (res == StorageHelper.STATE_SHARED) {
            handler.sendEmptyMessage(MSG_STORAGE_SHARED);
            return false;
        } else if (res == StorageHelper.STATE_UNAVAILABLE) {
            handler.sendEmptyMessage(MSG_STORAGE_UNAVAILABLE);
            return false;
        } else if (res == StorageHelper.RESULT_DIR_READY) {
            return true;
        } else if (res == StorageHelper.RESULT_DIR_FAILED) {
            handler.sendEmptyMessage(MSG_DIR_FAILED);
            return false;
        }

        return false;
    }

    /**
     * 格式化更新说明，##前面是标题，后面每段是一条内容
     */
    private Map<String, String> parseUpdateLog() {
        // Example: "Title##fix A##fix B" gives title "Title" and content "fix A\nfix B\n"; a log
        // without "##" gives that title and empty content.
        String title = "";
        String strContent = "";
        Map<String, String> dataMap = new HashMap<String, String>();
        try {
            //##分割
            String[] stringArray = updateLog.split("##");
            //##前面的是标题
            if (stringArray != null && stringArray.length > 0) {
                // A log made only of "##" splits into an empty array, the map stays empty, and
                // showUpdateDialog falls back to the default title.
                title = stringArray[0];
                dataMap.put("title", title);
                //##后面是内容
                StringBuffer stringBuffer = new StringBuffer();

                //每条变更说明加下一个换行符，显示在对话框里
                for (int i = 1; i < stringArray.length; i++) {
                    stringBuffer.append(stringArray[i]);
                    stringBuffer.append("\n");
                }
                strContent = stringBuffer.toString();
                dataMap.put("content", strContent);
            }
        } catch (Exception e) {
            dataMap = null;
            e.printStackTrace();
        }
        return dataMap;
    }

    /**
     * The dialog cannot be dismissed by back or by tapping outside, so the user must choose:
     * confirm gives up, cancel retries.
     */
    private void showFailDialog(String desc) {

        AlertDialog md5Dialog = DialogUtils.showConfirmDialog(
                context,
                context.getString(R.string.update_fail_dlg_title),
                desc,
                new DialogUtils.DialogCallback() {

                    @Override
                    public void onConfirm(View view, AlertDialog dialog) {
                        try {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            // The path is built by joining dirPath and the name directly; in the
                            // downloadFile path the file was already deleted when the checksum
                            // failed.
                            File saveFile = new File(storage.dirPath
                                    + saveFileName);
                            if (saveFile.exists())
                                saveFile.delete();

                            if (listener != null)
                                listener.onUpdateCancelled(forceUpdate);

                            // When the update is forced, giving up ends the app instead of
                            // returning to it.
                            if (forceUpdate)
                                exitApp();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel(View view, AlertDialog dialog) {
                        try {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            File saveFile = new File(storage.dirPath
                                    + saveFileName);
                            if (saveFile.exists())
                                saveFile.delete();
                            // Deleting first means the retry's resume path starts from offset 0
                            // rather than appending to the bad file.
                            startDownload();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
        if (md5Dialog != null) {
            md5Dialog.setCancelable(false);
            md5Dialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Also moves the dialog's progress bar. The builder is created once, on the first call, so
     * later titles are ignored.
     */
    private void updateNotification(String title, int progress, int max) {
        try {
            if (progressBar != null)
                progressBar.setProgress(progress);

            if (notificationManager == null) {
                notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationBuilder = new NotificationCompat.Builder(context);

                notificationBuilder.setContentTitle(title);
                notificationBuilder.setTicker(title);
                notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setOngoing(true);
            }

            // Posts at 0%, at 100%, on the first call, or when progress has risen more than 3
            // points and at least 1000 ms have passed. Example: last 40, now 44 after 1.2 s gives
            // 41 > 40, so it posts; 43 gives 40 > 40, so it skips.
            boolean needUpdate = (0 == progress || 100 == progress || 0 == lastNotifyTime
                    || (progress - 3 > lastNotifyProgress && (System.currentTimeMillis() - lastNotifyTime) >= 1000));
            if (needUpdate) {
                notificationBuilder.setProgress(max, progress, false);
                lastNotifyProgress = progress;
                lastNotifyTime = System.currentTimeMillis();

                notificationBuilder.setProgress(max, progress, false);
                if (progress == max) {
                    notificationBuilder.setContentText(context.getString(R.string.download_click_install));
                } else {
                    notificationBuilder.setContentText(context.getString(R.string.downloading));
                }

                // At 100% tapping the notification opens the installer for the file in saveDir,
                // but only if that file exists; below 100% any earlier tap intent is removed.
                if (progress == max) {
                    File saveFile = new File(saveDir, saveFileName);
                    if (saveFile.exists()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri contentUri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            contentUri = FileProvider.getUriForFile(context, "com.myt.zeus.fileProvider", saveFile);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Logger.info(TAG, "contentUri=" + contentUri.toString());
                        } else {
                            contentUri = Uri.fromFile(saveFile);
                        }
                        intent.setDataAndType(contentUri,
                                "application/vnd.android.package-archive");
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        notificationBuilder.setContentIntent(pendingIntent);
                    }
                } else {
                    notificationBuilder.setContentIntent(null);
                }

                // Id 0 is the same id that cancelNotification removes.
                notificationManager.notify(0, notificationBuilder.build());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the update dialog from a custom layout; the upgrade button swaps itself for the
     * progress bar and starts the download.
     */
    private void showUpdateDialog() {
        Logger.info(TAG, "show UpdateLogDialog");
        try {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View updateDlgView = inflater.inflate(
                    R.layout.dlg_update_layout, null);
            TextView titleView = (TextView) updateDlgView
                    .findViewById(R.id.titleView);
            TextView logView = (TextView) updateDlgView
                    .findViewById(R.id.logView);
            final TextView upgradeView = (TextView) updateDlgView
                    .findViewById(R.id.upgradeView);
            progressBar = (ProgressBar) updateDlgView
                    .findViewById(R.id.progressBar);
            ImageView closeView = (ImageView) updateDlgView
                    .findViewById(R.id.closeView);

            // updateLog comes from the sixth field of the check reply.
            boolean validate = showUpdateLog && !TextUtils.isEmpty(updateLog);
            if (validate) {
                Map<String, String> logContentMap = parseUpdateLog();
                if (logContentMap != null && logContentMap.size() > 0) {
                    titleView.setText(logContentMap.get("title"));
                    logView.setText(logContentMap.get("content"));

                    logView.setMovementMethod(ScrollingMovementMethod
                            .getInstance());
                } else {
                    titleView.setText(R.string.update_dlg_title);
                }
            } else {
                titleView.setText(R.string.update_dlg_title);
            }

            updateDialog = new AlertDialog.Builder(context)
                    .create();
            updateDialog.setCanceledOnTouchOutside(false);
            updateDialog.setCancelable(false);
            // The custom view is set on the window after show(), replacing the AlertDialog's own
            // content; the window is sized to wrap it and centered.
            updateDialog.show();

            Window updateWinInDlg = updateDialog.getWindow();
            WindowManager.LayoutParams p = updateWinInDlg.getAttributes();
            p.width = WindowManager.LayoutParams.WRAP_CONTENT;
            updateWinInDlg.setAttributes(p);
            updateWinInDlg.setGravity(Gravity.CENTER);
            updateWinInDlg.setContentView(updateDlgView);

            // 关闭按钮
            final Dialog currentDialog = updateDialog;
            // A forced update hides the close button, so the only ways out are upgrading or
            // exiting with two back presses.
            if (forceUpdate) {
                closeView.setVisibility(View.INVISIBLE);
            } else {
                closeView.setVisibility(View.VISIBLE);
                closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (currentDialog != null) {
                            currentDialog.dismiss();
                        }
                        // Dismissing and cancelling leaves any running download thread to stop at
                        // its next flag check.
                        cancelUpdate();
                    }
                });
            }

            // 更新按钮
            upgradeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // progressBar refers to this dialog's bar, which updateNotification moves
                        // during the download.
                        progressBar.setVisibility(View.VISIBLE);
                        upgradeView.setVisibility(View.GONE);
                        Toast.makeText(context, R.string.update_start,
                                Toast.LENGTH_SHORT).show();
                        startDownload();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // 按返回键
            updateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                // Non-forced dialogs ignore back, since setCancelable(false) keeps them open and
                // this listener only acts on forced updates.
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (forceUpdate && KeyEvent.KEYCODE_BACK == keyCode
                            && KeyEvent.ACTION_DOWN == event.getAction()) {

                        long currentBackPressTime = System.currentTimeMillis();
                        // Example: presses at 0 s and 1.5 s exit the app; presses at 0 s and 3 s
                        // show the toast again and restart the timer.
                        if (currentBackPressTime - lastBackPressTime > 2000) { // 2秒内按两次才退出程序
                            Toast.makeText(context, R.string.main_back_down_tips,
                                    Toast.LENGTH_SHORT).show();
                            lastBackPressTime = System.currentTimeMillis(); // 记录上一次按键时间
                        } else {
                            if (listener != null)
                                listener.onUpdateCancelled(forceUpdate);
                            exitApp();
                        }
                    }
                    // Returning false leaves the key to default handling, which does not close the
                    // dialog because it is not cancelable.
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks run on different threads: onCheckStart on the caller, onCheckFinished and
     * onCheckFailed on the check thread (or the caller when offline), onDownloadStart on the
     * download thread, and onDownloadFinished and onUpdateCancelled on the UI thread.
     */
    public interface UpdateListener {

        public void onCheckStart();

        public void onCheckFinished(boolean hasNewVersion, boolean forceVersion);

        public void onCheckFailed();

        public void onDownloadStart(boolean isForceUpdate);

        public void onDownloadFinished(boolean isForceUpdate);

        public void onUpdateCancelled(boolean isForceUpdate);
    }
}
