// Stand-in for the com.download.manager library's DownloadManagerPro: HTTP downloads, one background thread per task, with a persisted task list.
package com.download.manager;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * Keeps the download tasks in memory and in a small SharedPreferences list, so the history
 * survives a restart (tasks that were running come back paused). Each running task has its own
 * thread that reads the URL with HttpURLConnection into the task's file, continuing a partial file
 * with a Range request. Progress goes to the progress listener about once a second on the main
 * thread; a finished download is broadcast as {@link #ACTION_DOWNLOAD_COMPLETE}.
 */
public class DownloadManagerPro {

    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_SUCCESSFUL = 8;
    public static final int STATUS_FAILED = 16;

    public static final String ACTION_DOWNLOAD_COMPLETE = "android.intent.action.MY_DOWNLOAD_COMPLETE";
    public static final String EXTRA_DOWNLOAD_ID = "downid";

    private static final String PREFS_NAME = "download_manager_pro";
    private static final String KEY_TASKS = "tasks";
    private static final long PROGRESS_INTERVAL_MS = 1000;

    private static DownloadManagerPro instance = null;

    private final Context context;
    private final String downloadDir;
    private final List<DownLoadTask> tasks = new ArrayList<DownLoadTask>();
    private final Map<Long, Worker> workers = new HashMap<Long, Worker>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long nextId = 1;

    private volatile DownLoadUpdateProgressInterface progressListener = null;
    private volatile DownLoadCompleteUpdateUiInterface completeCallback = null;

    public interface DownLoadUpdateProgressInterface {
        void updateProgressView(long downid);
    }

    public interface DownLoadCompleteUpdateUiInterface {
        void downloadCompleteUpdateUI(long downid);
    }

    public DownloadManagerPro(Context context, String downloadDir) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.downloadDir = downloadDir;
        loadTasks();
        instance = this;
    }

    /**
     * The last manager created, or null before any.
     */
    public static DownloadManagerPro getInstance() {
        return instance;
    }

    /**
     * Text for a byte count: 1536 gives "1.50KB", 3145728 gives "3.00MB".
     */
    public static String getAppSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024L * 1024) {
            return String.format(Locale.US, "%.2fKB", size / 1024f);
        }
        if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / (1024f * 1024));
        }
        return String.format(Locale.US, "%.2fGB", size / (1024f * 1024 * 1024));
    }

    /**
     * True when the task's file is there, as long as the known size, and reads as an APK.
     */
    public static boolean checkApkFileIsAll(DownLoadTask task, Context context) {
        if (task == null || task.fileName == null) {
            return false;
        }
        File file = new File(task.fileName);
        if (!file.isFile()) {
            return false;
        }
        long size = DownLoadTask.getGameSize(task.gameSize);
        if (size > 0 && file.length() != size) {
            return false;
        }
        return context.getPackageManager().getPackageArchiveInfo(task.fileName, 0) != null;
    }

    // ------------------------------------------------------------------ tasks

    /**
     * Adds a task and starts it. savePath may be a full path or a bare name inside the download
     * folder. Returns null when name or URL is missing.
     */
    public DownLoadTask addDownloadTask_Task(String name, String savePath, String iconUrl, String downUrl,
            String fileSize, DownLoadTask.DownLoad_Type type, String pack) {
        return addDownloadTask_Task(name, savePath, iconUrl, downUrl, fileSize, type, pack, null);
    }

    public DownLoadTask addDownloadTask_Task(String name, String savePath, String iconUrl, String downUrl,
            String fileSize, DownLoadTask.DownLoad_Type type, String pack, String packageName) {
        if (TextUtils.isEmpty(savePath) || TextUtils.isEmpty(downUrl)) {
            return null;
        }
        File file = savePath.indexOf('/') >= 0 ? new File(savePath) : new File(downloadDir, savePath);
        DownLoadTask task = new DownLoadTask();
        task.gamename = name;
        task.fileName = file.getAbsolutePath();
        task.icon = iconUrl;
        task.downUrl = downUrl;
        task.gameSize = fileSize;
        task.down_type = type == null ? DownLoadTask.DownLoad_Type.ALL_TYPE.getValue() : type.getValue();
        task.pack = pack;
        task.gamepack = packageName;
        boolean pathTaken = false;
        synchronized (this) {
            for (DownLoadTask t : tasks) {
                if (task.fileName.equals(t.fileName)) {
                    pathTaken = true;
                }
            }
            task.downid = nextId++;
            tasks.add(task);
        }
        if (pathTaken) {
            // 另一个任务使用同一文件
            fail(task, DownloadManager.ERROR_FILE_ALREADY_EXISTS, null);
            return task;
        }
        // 新任务不接续旧文件
        DownLoadTask.deleteFile(task.fileName);
        saveTasks();
        startWorker(task);
        return task;
    }

    /**
     * Tasks of the type (ALL_TYPE for every type), in any state; newest first when newestFirst,
     * otherwise in the order they were added.
     */
    public List<DownLoadTask> getAllDownLoadInfo(int type, boolean newestFirst) {
        List<DownLoadTask> list = new ArrayList<DownLoadTask>();
        synchronized (this) {
            for (DownLoadTask t : tasks) {
                if (matchesType(t, type)) {
                    list.add(t);
                }
            }
        }
        if (newestFirst) {
            Collections.reverse(list);
        }
        return list;
    }

    public List<DownLoadTask> getDownLoadCompleteInfo(int type) {
        List<DownLoadTask> list = new ArrayList<DownLoadTask>();
        synchronized (this) {
            for (DownLoadTask t : tasks) {
                if (matchesType(t, type) && t.state == STATUS_SUCCESSFUL) {
                    list.add(t);
                }
            }
        }
        return list;
    }

    public synchronized DownLoadTask getDownLoadTaskInfoByIconUrl(String iconUrl) {
        if (iconUrl == null) {
            return null;
        }
        for (DownLoadTask t : tasks) {
            if (iconUrl.equals(t.icon)) {
                return t;
            }
        }
        return null;
    }

    /**
     * The failure reason of a task (android DownloadManager ERROR_* codes), 0 when none.
     */
    public int getReason(long downid) {
        DownLoadTask task = findTask(downid);
        return task == null ? 0 : task.reason;
    }

    public void pauseDownload(long downid) {
        DownLoadTask task = findTask(downid);
        if (task == null) {
            return;
        }
        boolean paused = false;
        synchronized (this) {
            stopWorker(downid);
            if (task.state == STATUS_PENDING || task.state == STATUS_RUNNING) {
                task.state = STATUS_PAUSED;
                paused = true;
            }
        }
        if (paused) {
            saveTasks();
            postProgress(task);
        }
    }

    /**
     * Continues a paused or failed task from the bytes already in its file.
     */
    public void resumeDownload(DownLoadTask task, long downid) {
        DownLoadTask t = findTask(downid);
        if (t == null) {
            t = task;
        }
        if (t == null || t.state == STATUS_SUCCESSFUL || isWorking(t.downid)) {
            return;
        }
        startWorker(t);
    }

    /**
     * Drops the file and downloads the task again from the start.
     */
    public void reStartDownload(long downid, DownLoadTask task) {
        DownLoadTask t = findTask(downid);
        if (t == null) {
            t = task;
        }
        if (t == null) {
            return;
        }
        stopWorker(t.downid);
        DownLoadTask.deleteFile(t.fileName);
        t.downedSize = 0;
        startWorker(t);
    }

    /**
     * Removes the task and its file.
     */
    public void reMove(long downid) {
        DownLoadTask task = findTask(downid);
        reMoveDownLoadHistory(downid);
        if (task != null) {
            DownLoadTask.deleteFile(task.fileName);
        }
    }

    /**
     * Removes the task from the history; the file stays.
     */
    public void reMoveDownLoadHistory(long downid) {
        stopWorker(downid);
        synchronized (this) {
            for (int i = tasks.size() - 1; i >= 0; i--) {
                if (tasks.get(i).downid == downid) {
                    tasks.remove(i);
                }
            }
        }
        saveTasks();
    }

    public void setProgressUpdateListener(DownLoadUpdateProgressInterface listener) {
        this.progressListener = listener;
    }

    public void setProgressUpdateListenerCancel() {
        this.progressListener = null;
    }

    public void setDownLoadCompleteCallback(DownLoadCompleteUpdateUiInterface callback) {
        this.completeCallback = callback;
    }

    /**
     * Stops every running download (they stay paused in the history).
     */
    public void exit() {
        List<Long> ids;
        synchronized (this) {
            ids = new ArrayList<Long>(workers.keySet());
        }
        for (Long id : ids) {
            pauseDownload(id);
        }
        progressListener = null;
        completeCallback = null;
    }

    /**
     * Called on the main thread by CompleteReceiver.
     */
    void notifyComplete(long downid) {
        DownLoadCompleteUpdateUiInterface callback = completeCallback;
        if (callback != null) {
            callback.downloadCompleteUpdateUI(downid);
        }
    }

    // ------------------------------------------------------------------ internals

    private static boolean matchesType(DownLoadTask t, int type) {
        return type == DownLoadTask.DownLoad_Type.ALL_TYPE.getValue() || t.down_type == type;
    }

    private synchronized DownLoadTask findTask(long downid) {
        for (DownLoadTask t : tasks) {
            if (t.downid == downid) {
                return t;
            }
        }
        return null;
    }

    private synchronized boolean isWorking(long downid) {
        return workers.containsKey(downid);
    }

    private void startWorker(DownLoadTask task) {
        Worker worker = new Worker(task);
        synchronized (this) {
            Worker old = workers.put(task.downid, worker);
            if (old != null) {
                old.stopped = true;
            }
        }
        task.state = STATUS_PENDING;
        task.reason = 0;
        postProgress(task);
        worker.start();
    }

    private void stopWorker(long downid) {
        Worker worker;
        synchronized (this) {
            worker = workers.remove(downid);
        }
        if (worker != null) {
            worker.stopped = true;
            worker.interrupt();
        }
    }

    private synchronized boolean isCurrent(Worker worker) {
        return workers.get(worker.task.downid) == worker && !worker.stopped;
    }

    private synchronized void workerDone(Worker worker) {
        if (workers.get(worker.task.downid) == worker) {
            workers.remove(worker.task.downid);
        }
    }

    /**
     * Marks the task failed, unless the worker reporting it has been stopped meanwhile.
     */
    private void fail(DownLoadTask task, int reason, Worker worker) {
        synchronized (this) {
            if (worker != null && !isCurrent(worker)) {
                return;
            }
            task.reason = reason;
            task.state = STATUS_FAILED;
        }
        saveTasks();
        postProgress(task);
    }

    private void succeed(DownLoadTask task, Worker worker) {
        synchronized (this) {
            if (!isCurrent(worker)) {
                return;
            }
            task.state = STATUS_SUCCESSFUL;
        }
        task.updateProgressText();
        if (task.isApkFile() && TextUtils.isEmpty(task.gamepack)) {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(task.fileName, 0);
            if (info != null) {
                task.gamepack = info.packageName;
            }
        }
        saveTasks();
        postProgress(task);
        Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_DOWNLOAD_ID, task.downid);
        context.sendBroadcast(intent);
    }

    private void postProgress(final DownLoadTask task) {
        if (!task.updating) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DownLoadUpdateProgressInterface listener = progressListener;
                if (listener != null && task.updating) {
                    listener.updateProgressView(task.downid);
                }
            }
        });
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void loadTasks() {
        try {
            String saved = prefs().getString(KEY_TASKS, null);
            if (saved == null) {
                return;
            }
            JSONArray array = new JSONArray(saved);
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    DownLoadTask task = DownLoadTask.fromJson(array.getJSONObject(i));
                    // 上次运行中的任务变为暂停
                    if (task.state == STATUS_PENDING || task.state == STATUS_RUNNING) {
                        task.state = STATUS_PAUSED;
                    }
                    if (task.state != STATUS_SUCCESSFUL && task.fileName != null) {
                        File file = new File(task.fileName);
                        task.downedSize = file.exists() ? file.length() : 0;
                    }
                    task.updateProgressText();
                    tasks.add(task);
                    nextId = Math.max(nextId, task.downid + 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveTasks() {
        try {
            JSONArray array = new JSONArray();
            synchronized (this) {
                for (DownLoadTask t : tasks) {
                    array.put(t.toJson());
                }
            }
            prefs().edit().putString(KEY_TASKS, array.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads one task into its file, continuing after the bytes already there.
     */
    private class Worker extends Thread {
        final DownLoadTask task;
        volatile boolean stopped = false;

        Worker(DownLoadTask task) {
            super("download-" + task.downid);
            this.task = task;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                File file = new File(task.fileName);
                File dir = file.getParentFile();
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                    fail(task, DownloadManager.ERROR_DEVICE_NOT_FOUND, this);
                    return;
                }
                long start = file.isFile() ? file.length() : 0;
                conn = (HttpURLConnection) new URL(task.downUrl).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                conn.setInstanceFollowRedirects(true);
                if (start > 0) {
                    conn.setRequestProperty("Range", "bytes=" + start + "-");
                }
                int code = conn.getResponseCode();
                if (!isCurrent(this)) {
                    return;
                }
                long length = conn.getContentLength();
                long total;
                boolean append;
                if (code == HttpURLConnection.HTTP_PARTIAL && start > 0) {
                    append = true;
                    total = length >= 0 ? start + length : -1;
                } else if (code == HttpURLConnection.HTTP_OK) {
                    append = false;
                    start = 0;
                    total = length;
                } else if (code == 416 && start > 0 && start == DownLoadTask.getGameSize(task.gameSize)) {
                    // 文件已完整
                    task.downedSize = start;
                    succeed(task, this);
                    return;
                } else {
                    fail(task, DownloadManager.ERROR_UNHANDLED_HTTP_CODE, this);
                    return;
                }
                if (total > 0) {
                    task.gameSize = String.valueOf(total);
                    if (dir != null && dir.getUsableSpace() < total - start) {
                        fail(task, DownloadManager.ERROR_INSUFFICIENT_SPACE, this);
                        return;
                    }
                }
                synchronized (DownloadManagerPro.this) {
                    if (!isCurrent(this)) {
                        return;
                    }
                    task.downedSize = start;
                    task.state = STATUS_RUNNING;
                }
                task.updateProgressText();
                postProgress(task);

                InputStream in = conn.getInputStream();
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file, append);
                    byte[] buffer = new byte[16 * 1024];
                    long lastReport = System.currentTimeMillis();
                    while (true) {
                        int n;
                        try {
                            n = in.read(buffer);
                        } catch (IOException e) {
                            fail(task, DownloadManager.ERROR_HTTP_DATA_ERROR, this);
                            return;
                        }
                        if (n < 0) {
                            break;
                        }
                        try {
                            out.write(buffer, 0, n);
                        } catch (IOException e) {
                            fail(task, dir != null && dir.getUsableSpace() < n
                                    ? DownloadManager.ERROR_INSUFFICIENT_SPACE : DownloadManager.ERROR_FILE_ERROR, this);
                            return;
                        }
                        task.downedSize += n;
                        task.bufSize += n;
                        if (!isCurrent(this)) {
                            return;
                        }
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                            lastReport = now;
                            task.updateProgressText();
                            task.bufSize = 0;
                            postProgress(task);
                        }
                    }
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (!isCurrent(this)) {
                    return;
                }
                if (total > 0 && task.downedSize < total) {
                    fail(task, DownloadManager.ERROR_HTTP_DATA_ERROR, this);
                    return;
                }
                if (total <= 0) {
                    task.gameSize = String.valueOf(task.downedSize);
                }
                succeed(task, this);
            } catch (Exception e) {
                e.printStackTrace();
                fail(task, DownloadManager.ERROR_UNKNOWN, this);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                workerDone(this);
            }
        }
    }
}
