/*
 * Robolectric tests of two download rules: how the file name is taken from an address and mapped
 * to one task per game, and what a DownloadAdapter row shows. setUp starts a local backend, sets
 * the app's paths and puts a fresh download manager in the shared static field; tearDown exits the
 * manager and stops the backend. The first test calls GameListAdapter2.requestFileName and
 * GameDownloader.startDownload directly and reads the Result callbacks. The second test builds
 * tasks by hand and through the manager, lays out a ListView, and reads the text, progress and
 * speed of each row.
 */
package com.pelvevik.autorun.game.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import backend.BackendServer;

import com.download.manager.DownLoadTask;
import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.GameDownloader;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.download.AppInfo;
import app.download.DownloadItem;

/** The rules the downloads rest on: the file name taken from the address, and what a row shows. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    private BackendServer backend;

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
        AppConstants.downloadManager.exit();
        backend.stop();
    }

    /**
     * Polls for up to 10 s of wall time, advancing the main looper 20 ms and sleeping 10 ms each
     * round. It checks once more at the end and fails with `what` only if the condition still does
     * not hold.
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
     * Records which GameDownloader callbacks fired: the task given to onTaskAdded or
     * onTaskUpdated, and whether onFail ran; onStart is ignored.
     */
    private static class Result implements GameDownloader.DownloadCallback {
        DownLoadTask added;
        DownLoadTask updated;
        boolean failed;

        public void onStart() {
        }

        public void onFail() {
            failed = true;
        }

        public void onTaskAdded(DownLoadTask task) {
            added = task;
        }

        public void onTaskUpdated(DownLoadTask task) {
            updated = task;
        }
    }

    @Test
    public void theFileIsNamedAfterTheLastPathSegmentAndAGameHasOneTask() throws Exception {
        String url = backend.games.addFile("snake-7.apk", "snake\n");
        // The name is the last path segment with the query kept; for an address of a file the
        // backend does not hold, the result is null.
        assertEquals("snake-7.apk?v=2", GameListAdapter2.requestFileName(url + "?v=2"));
        assertNull(GameListAdapter2.requestFileName(backend.games.fileUrl("none.apk")));

        AppInfo game = new AppInfo();
        game.id = "12";
        game.name = "Snake";
        game.downloadUrl = url + "?v=2";
        Result first = new Result();
        GameDownloader.getInstance().startDownload(RuntimeEnvironment.getApplication(), game, "snake-7.apk?v=2", first);
        // On disk the query is dropped, so "snake-7.apk?v=2" becomes snake-7.apk in the download
        // directory, and the task key is "pack_" plus the game id.
        assertEquals(new File(AppConstants.DOWNLOAD_DIR_PATH, "snake-7.apk").getAbsolutePath(), first.added.fileName);
        assertEquals("pack_12", first.added.pack);
        Result again = new Result();
        // A second start for the same game reports onTaskUpdated with the very same task object,
        // and the manager still holds one record.
        GameDownloader.getInstance().startDownload(RuntimeEnvironment.getApplication(), game, "snake-7.apk", again);
        assertSame(first.added, again.updated);
        assertEquals(1, AppConstants.downloadManager.getAllDownLoadInfo(0, false).size());
        Result noName = new Result();
        // A new id makes this a different game, and a null file name must end in onFail.
        game.id = "13";
        GameDownloader.getInstance().startDownload(RuntimeEnvironment.getApplication(), game, null, noName);
        assertTrue(noName.failed);
    }

    @Test
    public void aRowShowsSizesSpeedPauseAndTheFailureReason() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownLoadTask running = new DownLoadTask();
        running.gamename = "Snake";
        running.state = DownloadManagerPro.STATUS_RUNNING;
        // 4 MiB total with 1 MiB done gives "1.00MB/4.00MB" and a progress of 25.
        running.gameSize = String.valueOf(4 * 1024 * 1024);
        running.downedSize = 1024 * 1024;
        // two downloads into the same file: the second one fails for that reason
        backend.games.addFile("go.apk", "go\n");
        AppConstants.downloadManager.addDownloadTask_Task("Go", "go.apk", "", backend.games.fileUrl("go.apk"), "",
                DownLoadTask.DownLoad_Type.GAME_TYPE, "pack_22", null);
        DownLoadTask clash = AppConstants.downloadManager.addDownloadTask_Task("Go 2", "go.apk", "",
                backend.games.fileUrl("go.apk"), "", DownLoadTask.DownLoad_Type.GAME_TYPE, "pack_23", null);
        DownLoadTask missing = AppConstants.downloadManager.addDownloadTask_Task("Chess", "chess.apk", "",
                backend.games.fileUrl("chess.apk"), "", DownLoadTask.DownLoad_Type.GAME_TYPE, "pack_24", null);
        // Both failures come from the manager's worker, so the test polls instead of asserting at
        // once.
        waitFor("both failed", () -> clash.state == DownloadManagerPro.STATUS_FAILED
                && missing.state == DownloadManagerPro.STATUS_FAILED);

        List<DownloadItem> items = new ArrayList<DownloadItem>();
        items.add(new DownloadItem(running));
        items.add(new DownloadItem(clash));
        items.add(new DownloadItem(missing));
        ListView list = new ListView(activity);
        activity.setContentView(list);
        DownloadAdapter adapter = new DownloadAdapter(items, activity, list);
        list.setAdapter(adapter);
        // Lays out the list at 720x1280 px so the adapter builds all three rows before they are
        // read.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);

        View row = list.getChildAt(0);
        TextView speed = row.findViewById(R.id.net_speed);
        assertEquals("1.00MB/4.00MB", ((TextView) row.findViewById(R.id.download_text)).getText().toString());
        assertEquals(25, ((ProgressBar) row.findViewById(R.id.progressBar)).getProgress());
        // The speed text is empty on the first display, before any later amount can be compared
        // with it.
        assertEquals("", speed.getText().toString());
        // a second later 256 KB more have arrived
        running.downedSize += 256 * 1024;
        // After the refresh, 1.25 MiB of 4 MiB gives 31.25, shown as 31, and 256 KB since the last
        // refresh shows as "256.00KB/s".
        adapter.refreshItem(running.downid);
        assertEquals("256.00KB/s", speed.getText().toString());
        assertEquals(31, ((ProgressBar) row.findViewById(R.id.progressBar)).getProgress());
        // A paused task replaces the size text with the paused label and hides the speed.
        running.state = DownloadManagerPro.STATUS_PAUSED;
        adapter.refreshItem(running.downid);
        assertEquals(activity.getString(R.string.already_pause),
                ((TextView) row.findViewById(R.id.download_text)).getText().toString());
        assertEquals(View.GONE, speed.getVisibility());

        // The failed rows show their reasons: the file clash in the second row and the generic
        // failure in the third.
        assertEquals(activity.getString(R.string.download_fail_error_file_already_exists),
                ((TextView) list.getChildAt(1).findViewById(R.id.download_text)).getText().toString());
        assertEquals(activity.getString(R.string.download_fail),
                ((TextView) list.getChildAt(2).findViewById(R.id.download_text)).getText().toString());
    }
}
