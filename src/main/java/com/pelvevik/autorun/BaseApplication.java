/*
 * Application subclass that tells the main process apart from the app's other processes and sets
 * each up differently. onCreate reads the process name from /proc. When that name equals the
 * package name, it runs onPreInit, creates the shared task executor, sets the static init flag
 * through initOtherProcess and then calls onMainProcessCreate. Any other process only gets
 * onOtherProcessCreate. On Android P and later every process then goes through
 * setWebViewDataSuffix. The instance is stored in sInstance last, and the static getExecutor
 * reaches the lazily recreated thread pool through it.
 */
package com.pelvevik.autorun;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.pelvevik.autorun.tools.Logger;

import android.support.annotation.RequiresApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This Application is used for all MainProcess and OtherProcess
 */
public class BaseApplication extends Application {
    private final static String TAG = BaseApplication.class.getSimpleName();
    private static BaseApplication sInstance = null;
    private ExecutorService executor = null;
    /**
     * Static, so the flag is per process and initOtherProcess passes its guard at most once in
     * each process.
     */
    private static boolean sInited = false;
    private boolean isMainProcess = false;

    private void createTaskExecutor() {
        if (isExecutorUnavailable()) {
            Logger.e(TAG, "createTaskExecutor");
            final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
            Logger.e(TAG, "createTaskExecutor NUMBER_OF_CORES=" + NUMBER_OF_CORES);

            // Core size is the core count with a floor of three. For example, 2 cores give 3 core
            // threads and 12 at most, and 8 cores give 8 and 32. Threads above the core size end
            // after one idle second.
            final int CORE_POOL_SIZE = NUMBER_OF_CORES < 3 ? 3 : NUMBER_OF_CORES;
            final int MAX_POOL_SIZE = CORE_POOL_SIZE * 4;
            final int KEEP_ALIVE_TIME = 1;
            final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
            final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
            executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
                    KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, taskQueue);
        } else {
            Logger.e(TAG, "createTaskExecutor not need, has mExecutorService");
        }
    }

    public final static String getProcessName() {
        BufferedReader mBufferedReader = null;
        try {
            // cmdline holds the process name followed by NUL bytes. trim() strips those trailing
            // NULs because it removes every character up to U+0020.
            File file = new File("/proc/" + android.os.Process.myPid() + "/" + "cmdline");
            mBufferedReader = new BufferedReader(new FileReader(file));
            // An empty file makes readLine return null, so trim throws and the catch returns null.
            // onCreate then treats the process as a non-main one.
            String processName = mBufferedReader.readLine().trim();
            mBufferedReader.close();
            return processName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (mBufferedReader != null) {
                try {
                    mBufferedReader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Returns null until onCreate has finished, because sInstance is set on its last line. That
     * includes calls made from the onPreInit and onMainProcessCreate hooks.
     */
    public static ExecutorService getExecutor() {
        if (sInstance != null) {
            return sInstance.getOrCreateExecutor();
        } else {
            return null;
        }
    }

    /**
     * Synchronized so concurrent callers share one pool. A pool that has been shut down is
     * replaced by a new one instead of being returned.
     */
    private synchronized ExecutorService getOrCreateExecutor() {
        if (isExecutorUnavailable()) {
            createTaskExecutor();
        }

        return executor;
    }

    private void initMainProcess() {
        createTaskExecutor();

        initOtherProcess(this);
    }

    public static void initOtherProcess(Context context) {
        if (sInited) {
            Logger.e(TAG, "other is inited");
            return;
        }

        sInited = true;

    }

    private boolean isExecutorUnavailable() {
        return executor == null || executor.isShutdown();
    }

    public void onOtherProcessCreate() {

    }

    protected void onMainProcessCreate() {

    }

    public String getCurrentProcessName(Context context) {
        if (context == null) {
            return null;
        }

        final String NULL_STR = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // 获取当前运行的进程列表
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        // The current process is found by matching this pid against the running entries. The
        // method returns null when no entry matches.
        for (ActivityManager.RunningAppProcessInfo rapi : list) {
            if (rapi.pid == android.os.Process.myPid()) {
                return rapi.processName;
            }
        }

        return NULL_STR;
    }

    public void onPreInit() {

    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    // Gives every process other than the main one its own WebView data directory
    public void setWebViewDataSuffix(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getCurrentProcessName(context);
            if (!context.getPackageName().equals(processName)) {//判断不等于默认进程名称
                Logger.e(TAG, "webviewSetPath");
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        String processName = getProcessName();
        // A null or empty name from getProcessName fails the first check and falls to the
        // other-process branch.
        if (!TextUtils.isEmpty(processName) && processName.equals(getPackageName())) {
            //MainProcess
            onPreInit();
            initMainProcess();
            isMainProcess = true;
            onMainProcessCreate();
        } else {
            onOtherProcessCreate();
        }

        // Checked here as well as inside setWebViewDataSuffix, because that method is annotated as
        // requiring API P.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setWebViewDataSuffix(this);
        }

        sInstance = this;
    }

}
