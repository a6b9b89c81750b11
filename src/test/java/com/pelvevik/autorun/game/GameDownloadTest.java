/*
 * Robolectric tests of the game detail screen, its screenshot viewer, and the download and install
 * of a game through the platform dialog, against a local BackendServer. setUp starts the backend,
 * sets the app's paths, and points external storage at the ancestor that holds the app's external
 * files. It then clears the cached FileProvider roots and puts a fresh download manager in the
 * shared static field. tearDown exits that manager and stops the backend. waitFor polls the main
 * looper while background threads do the network work.
 */
package com.pelvevik.autorun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import backend.BackendServer;
import backend.GameApi;

import com.download.manager.DownLoadTask;
import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.ImageListDetailActivity;
import com.pelvevik.autorun.LibraryState;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.fragment.GameFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Game detail, its screenshots and the download of a game through the platform dialog. */
@RunWith(RobolectricTestRunner.class)
public class GameDownloadTest {
    /**
     * A fresh local server per test, started in setUp and stopped in tearDown.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer();
        backend.start();
        AppConstants.initPaths(RuntimeEnvironment.getApplication(), true);
        // as on a phone, the app's external files lie inside external storage
        File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Walks up from the app's external files directory to the directory named "Android"; its
        // parent becomes the storage root, so for a path like root/Android/data/pkg/files the root
        // is root. Precondition: such an ancestor must exist.
        while (!"Android".equals(root.getName())) {
            root = root.getParentFile();
        }
        ShadowEnvironment.setExternalStorageDirectory(root.getParentFile().toPath());
        // the installer gets the file through FileProvider, whose roots must be this test's directories
        LibraryState.forgetFileProviderRoots();
        // as MainActivity does at start
        AppConstants.downloadManager = new DownloadManagerPro(RuntimeEnvironment.getApplication(),
                AppConstants.DOWNLOAD_DIR_PATH);
    }

    @After
    public void tearDown() {
        // AppConstants.downloadManager is static and replaced by every setUp, so each test's
        // manager is exited here before the server stops.
        AppConstants.downloadManager.exit();
        backend.stop();
    }

    /**
     * Polls for up to 10 s of wall time. Each round advances the main looper by 20 ms so posted
     * callbacks run, then sleeps 10 ms so worker threads can progress. The condition is checked
     * once more at the end, so it fails with the message `what` only if it is still false.
     */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    @Test
    public void theScreenshotViewerHidesItsSpinnerWhenTheShotFailsToLoad() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The viewer is given one address the backend has no file for, so the image load fails.
        ImageListDetailActivity.start(host, Collections.singletonList(backend.games.fileUrl("missing.png")), 0);
        // Robolectric only records the intent from start(), so the viewer is built from that
        // recorded intent.
        final ImageListDetailActivity shots = Robolectric.buildActivity(ImageListDetailActivity.class,
                Shadows.shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor("spinner hidden", () -> shots.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
    }

    @Test
    public void detailShowsTheGameAndThePlatformDialogDownloadsItThenInstallsIt() throws Exception {
        // 14 characters, so the detail page must show the size as "14 B".
        String content = "snake build 7\n";
        backend.games.addFile("snake-7.apk", content);
        GameApi.Game game = backend.games.addGame("12", "Snake", "snake");
        game.typename = "Android";
        game.file = "snake-7.apk";
        game.images.add(backend.games.fileUrl("shot1.png"));
        // A second game is present, so the detail page must load the one with id 12.
        backend.games.addGame("13", "Tetris", "tetris");

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GameDetailActivity.launch(host, "12", null);
        // launch() starts the detail screen for a result, so its intent is read from the
        // for-result record.
        Intent intent = Shadows.shadowOf(host).getNextStartedActivityForResult().intent;
        GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();

        final TextView name = detail.findViewById(R.id.gameName);
        // The expected title is the third addGame argument, and its appearance marks the detail
        // load as finished.
        waitFor("game loaded", () -> "snake".equals(name.getText().toString()));
        assertEquals(String.valueOf(content.length()) + " B",
                ((TextView) detail.findViewById(R.id.gamedetail_size)).getText().toString());
        LinearLayout images = detail.findViewById(R.id.imageList);
        // One screenshot address was added, so the image strip holds exactly one child.
        assertEquals(1, images.getChildCount());
        images.getChildAt(0).performClick();
        Intent viewer = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(ImageListDetailActivity.class.getName(), viewer.getComponent().getClassName());
        ImageListDetailActivity shots = Robolectric.buildActivity(ImageListDetailActivity.class, viewer).setup().get();
        assertEquals(1, ((ViewPager) shots.findViewById(R.id.viewPager)).getAdapter().getCount());

        detail.findViewById(R.id.download_lay).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final GridView grid = dialog.getWindow().findViewById(R.id.gridview);
        // The platform grid fills asynchronously; the game has one typename, so one platform cell
        // is expected.
        waitFor("platforms listed", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        // Builds a fresh cell from the adapter and clicks it, which runs the cell's own click
        // handling.
        View platform = grid.getAdapter().getView(0, null, grid);
        assertEquals("Android", ((TextView) platform.findViewById(R.id.textView)).getText().toString());
        platform.performClick();

        // The task is looked up by "pack_" plus the game id, and the test waits until it is marked
        // successful.
        waitFor("download finished", () -> {
            DownLoadTask t = GameFragment.findDownloadTask(detail, "pack_12");
            return t != null && t.state == DownloadManagerPro.STATUS_SUCCESSFUL;
        });
        DownLoadTask task = GameFragment.findDownloadTask(detail, "pack_12");
        // The file is stored in the download directory under the name in game.file, and its bytes
        // match what the backend served.
        assertEquals(new File(AppConstants.DOWNLOAD_DIR_PATH, "snake-7.apk").getAbsolutePath(), task.fileName);
        assertEquals(content, new String(Files.readAllBytes(new File(task.fileName).toPath()), StandardCharsets.UTF_8));
        assertEquals("100%", task.progress);

        // the same platform again: the finished download is handed to the installer
        detail.findViewById(R.id.download_lay).performClick();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        final GridView grid2 = again.getWindow().findViewById(R.id.gridview);
        waitFor("platforms listed again", () -> grid2.getAdapter() != null && grid2.getAdapter().getCount() == 1);
        grid2.getAdapter().getView(0, null, grid2).performClick();
        // The installer intent is started from the application context, so it is read from the
        // application's shadow.
        Intent install = Shadows.shadowOf(detail.getApplication()).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Still one download record, so the second click reused the finished task instead of
        // adding one.
        assertEquals(1, AppConstants.downloadManager.getAllDownLoadInfo(0, false).size());
    }
}
