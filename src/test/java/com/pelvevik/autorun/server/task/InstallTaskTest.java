/*
 * Robolectric tests of TaskSevice and TaskInfoStore against a BackendServer. setUp starts the
 * backend, sets the AppConstants paths and installs a new DownloadManagerPro, all of which is
 * static state. tearDown shuts that state down and destroys the service if a test built one. Tests
 * save tasks locally with store and give the backend a state for each key. They then start the
 * service and poll the toasts, the store and the log.
 */
package com.pelvevik.autorun.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.download.AppInfo;
import backend.BackendServer;

import com.download.manager.DownLoadTask;
import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.config.AppConstants;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Install results of games sent to cloud devices (a failed and a running one), and games installed on this phone. */
@RunWith(RobolectricTestRunner.class)
public class InstallTaskTest {
    private BackendServer backend;
    private ServiceController<TaskSevice> service;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer();
        backend.start();
        AppConstants.initPaths(RuntimeEnvironment.getApplication(), true);
        AppConstants.downloadManager = new DownloadManagerPro(RuntimeEnvironment.getApplication(),
                AppConstants.DOWNLOAD_DIR_PATH);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        AppConstants.downloadManager.exit();
        backend.stop();
    }

    /**
     * Polls for up to 10 seconds. Each round advances the main looper by 20 ms and sleeps 10 ms of
     * real time so that background threads can progress. The final assert names what was awaited,
     * so a timeout fails with that message.
     */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Saves a minimal install task whose game id equals its key, with an empty image and an empty
     * download URL.
     */
    private static void store(String key, String game) {
        TaskInfoStore.TaskInfo info = new TaskInfoStore.TaskInfo();
        info.key = key;
        info.taskType = "install";
        info.gameId = key;
        info.gameName = game;
        info.gameImage = "";
        info.downloadUrl = "";
        TaskInfoStore.saveTaskInfo(RuntimeEnvironment.getApplication(), info);
    }

    @Test
    public void theServiceReportsAFailedInstallOnceKeepsARunningOneAndTracksInstalledGames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // k-chess gets state 2 with a message and k-go gets state 1 with none. The asserts below
        // show that the first is reported and dropped while the second is kept.
        backend.games.putTask("k-chess", "install", 2, "no space on the device");
        backend.games.putTask("k-go", "install", 1, "");
        store("k-chess", "Chess");
        store("k-go", "Go");

        service = Robolectric.buildService(TaskSevice.class).create().startCommand(0, 1);
        // Exactly one toast is expected, the one for the failure; the running task shows none.
        waitFor("the failure shown", () -> ShadowToast.shownToastCount() == 1);
        List<TaskInfoStore.TaskInfo> waiting = TaskInfoStore.getNoShowTasks(app);
        // Only the running task is still waiting to be shown.
        assertEquals(1, waiting.size());
        assertEquals("Go", waiting.get(0).gameName);
        // The toast text is built from the game name followed by the server's message.
        assertTrue(ShadowToast.showedToast("Chess安装失败,no space on the device"));

        // a downloaded game that gets installed on this phone is counted
        backend.games.addFile("snake.apk", "snake\n");
        // The package name com.snake given here is the one named in the install broadcast below.
        DownLoadTask task = AppConstants.downloadManager.addDownloadTask_Task("Snake", "snake.apk", "",
                backend.games.fileUrl("snake.apk"), "", DownLoadTask.DownLoad_Type.GAME_TYPE, "pack_12", "com.snake");
        waitFor("downloaded", () -> task.state == DownloadManagerPro.STATUS_SUCCESSFUL);
        // Simulates the system announcing that com.snake was installed on the phone.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.snake")));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        boolean counted = false;
        // The analytics event is written to the log under the tag "Analytics". Its number 12
        // matches the "pack_12" passed when the download was added.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            counted |= item.msg.equals("event game_install=12");
        }
        assertTrue(counted);
    }

    @Test
    public void aTaskForAGameWithoutAnIconOrLinkIsKept() {
        AppInfo game = new AppInfo();
        game.id = "7";
        game.name = "Chess";
        // The task is built from an AppInfo that has only an id and a name, with no image or
        // download link set.
        TaskInfoStore.TaskInfo task = new TaskInfoStore.TaskInfo(game, "install");
        task.key = "k-chess";
        TaskInfoStore.saveTaskInfo(RuntimeEnvironment.getApplication(), task);
        assertEquals(1, TaskInfoStore.getNoShowTasks(RuntimeEnvironment.getApplication()).size());
    }

    @Test
    public void aTaskTheServerAnswersWithoutACodeDoesNotHoldBackTheOthers() throws Exception {
        // Every task-info call for the key k-odd gets "{}", a body with no code. Every other key
        // gets an ok answer for an install in state 3.
        backend.route(AppConstants.GET_TASK_INFO_API, true, call -> "k-odd".equals(call.param("key")) ? "{}"
                : BackendServer.ok(new JSONObject().put("task_cmd", "install").put("state", 3)));
        store("k-odd", "Go");
        store("k-chess", "Chess");

        service = Robolectric.buildService(TaskSevice.class).create().startCommand(0, 1);
        // The toast for Chess shows that the service went on past the task whose answer had no
        // code.
        waitFor("the install shown", () -> ShadowToast.showedToast("Chess已开始安装"));
    }
}
