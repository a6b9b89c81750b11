/*
 * Robolectric tests of HuangFileManagerActivity, whose ViewPager holds three pages: game
 * downloads, local upload tasks and upload records. setUp starts a BackendServer and installs a
 * new DownloadManagerPro in AppConstants. tearDown exits that manager, clears the current user,
 * stops the backend and closes any sockets opened by stalledUrl. Each test adds downloads or
 * uploads, opens the activity at a page, and reads rows of that page's ListView. It polls with
 * waitFor while background transfers run.
 */
package com.pelvevik.autorunmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.AccountApi;
import backend.BackendServer;

import com.download.manager.DownLoadTask;
import com.download.manager.DownloadManagerPro;
import com.myt.zeus.R;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.game.fragment.GameDownloadFragment;
import com.pelvevik.autorunmarket.fragment.UploadFileListFragment;
import com.pelvevik.autorunmarket.fragment.UploadFileRecordListFragment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The download manager page (downloads, local upload tasks, upload records). */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private BackendServer backend;
    /**
     * This stays null unless a test calls stalledUrl, and tearDown closes it only in that case.
     */
    private ServerSocket stalled;
    /**
     * The accept thread adds to this list while tearDown iterates it, which is why a
     * CopyOnWriteArrayList is used.
     */
    private final List<Socket> held = new CopyOnWriteArrayList<Socket>();

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer();
        backend.start();
        AppConstants.initPaths(RuntimeEnvironment.getApplication(), true);
        AppConstants.downloadManager = new DownloadManagerPro(RuntimeEnvironment.getApplication(),
                AppConstants.DOWNLOAD_DIR_PATH);
    }

    @After
    public void tearDown() throws Exception {
        AppConstants.downloadManager.exit();
        AppConstants.currentUser = null;
        backend.stop();
        if (stalled != null) {
            stalled.close();
            for (Socket s : held) {
                s.close();
            }
        }
    }

    /**
     * Polls for up to 10 seconds, advancing the main looper 20 ms and sleeping 10 ms of real time
     * per round. It then asserts with the given message.
     */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** A download address that accepts the connection and never answers. */
    private String stalledUrl() throws Exception {
        // Port 0 lets the system pick a free port. The socket is bound to loopback with a backlog
        // of 5.
        stalled = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                // Each connection is accepted and kept open without reading or writing, so a
                // download sent here never gets an answer. Closing the server socket in tearDown
                // makes accept throw, which ends the loop.
                while (true) {
                    held.add(stalled.accept());
                }
            } catch (Exception e) {
                // closed
            }
        });
        // As a daemon, the thread cannot keep the JVM running after the tests.
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + stalled.getLocalPort() + "/go.apk";
    }

    /**
     * Calls startAtPage from a plain host activity, takes the intent it started, and builds the
     * file manager from that intent. The page index therefore arrives through the same intent the
     * app uses.
     */
    private static HuangFileManagerActivity open(int page) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        HuangFileManagerActivity.startAtPage(host, page);
        Intent intent = Shadows.shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(HuangFileManagerActivity.class, intent).setup().get();
    }

    /**
     * Returns the view of the first fragment of the given type, or null if the activity holds
     * none.
     */
    private static View pageView(HuangFileManagerActivity page, Class<?> fragmentClass) {
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(f)) {
                return f.getView();
            }
        }
        return null;
    }

    /**
     * Measures the list at 720 by 1280 and lays it out so that its child views exist. It then
     * turns the adapter position into a child index by subtracting the first visible position.
     */
    private static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadsCanBePausedResumedRetriedOpenedAndDeleted() throws Exception {
        DownloadManagerPro manager = AppConstants.downloadManager;
        // chess.apk is not on the backend yet, so this download fails. A later retry succeeds once
        // the file is added.
        DownLoadTask chess = manager.addDownloadTask_Task("Chess", "chess.apk", "", backend.games.fileUrl("chess.apk"),
                "", DownLoadTask.DownLoad_Type.GAME_TYPE, "pack_21", "com.chess");
        waitFor("missing file fails", () -> chess.state == DownloadManagerPro.STATUS_FAILED);
        // The download points at the address that never answers, so it stays pending.
        DownLoadTask go = manager.addDownloadTask_Task("Go", "go.apk", "", stalledUrl(), "",
                DownLoadTask.DownLoad_Type.GAME_TYPE, "pack_22", "com.go");
        // chess is installed on this phone
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.chess";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = "com.chess";
        // com.chess is installed with a launcher activity so that the finished chess download can
        // be opened.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.chess";
        launcher.activityInfo.name = "com.chess.Main";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.chess"),
                launcher);

        HuangFileManagerActivity page = open(0);
        ViewPager pager = page.findViewById(R.id.viewPager);
        assertEquals(0, pager.getCurrentItem());
        // The menu has one entry for each of the three pages.
        assertEquals(3, ((android.view.ViewGroup) page.findViewById(R.id.menuLay)).getChildCount());
        ListView list = pageView(page, GameDownloadFragment.class).findViewById(R.id.listview);
        waitFor("both downloads listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // newest first: go (waiting for its server), then chess (failed)
        View goRow = row(list, 0);
        assertEquals("Go", text(goRow, R.id.gamename));
        String pending = page.getString(R.string.download_pending);
        // Go is still waiting for its server, so its button shows the pending label.
        assertEquals(pending, text(goRow, R.id.download));
        // Tapping the button on a pending download pauses it. The label changes to download_again
        // and the task state becomes paused.
        goRow.findViewById(R.id.download).performClick();
        waitFor("paused", () -> page.getString(R.string.download_again).equals(text(row(list, 0), R.id.download)));
        assertEquals(DownloadManagerPro.STATUS_PAUSED, go.state);
        // Tapping again resumes the download, and the label goes back to pending.
        row(list, 0).findViewById(R.id.download).performClick();
        waitFor("resumed", () -> pending.equals(text(row(list, 0), R.id.download)));

        View chessRow = row(list, 1);
        assertEquals(page.getString(R.string.fail), text(chessRow, R.id.download));
        assertEquals(page.getString(R.string.download_fail), text(chessRow, R.id.download_text));
        // With the file now on the backend, the retry below can finish.
        backend.games.addFile("chess.apk", "chess v1\n");
        chessRow.findViewById(R.id.download).performClick();
        String open = page.getString(R.string.button_open);
        // The button reads "open" because com.chess is installed on the phone.
        waitFor("retried and finished", () -> open.equals(text(row(list, 1), R.id.download)));
        row(list, 1).findViewById(R.id.download).performClick();
        // The app started the launcher activity of com.chess.
        Intent launch = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.chess", launch.getComponent().getPackageName());

        // The file path is kept before deleting so the test can check that the file itself was
        // removed.
        File goFile = new File(go.fileName);
        row(list, 0).findViewById(R.id.deleteView).performClick();
        waitFor("deleted", () -> list.getAdapter().getCount() == 1);
        assertEquals("Chess", text(row(list, 0), R.id.gamename));
        // The manager itself now holds only one download, not just the adapter.
        assertEquals(1, manager.getAllDownLoadInfo(0, false).size());
        assertFalse(goFile.exists());
    }

    @Test
    public void uploadRecordsAreListedDownloadedAndDeleted() throws Exception {
        AccountApi.User user = backend.accounts.addUser("demo", "123456");
        user.token = "token-demo";
        // currentUser is parsed from the uid and token, so the record page's requests carry this
        // account's token.
        AppConstants.currentUser = UserInfo.parseUser(new JSONObject().put("uid", user.uid).put("token", user.token));
        // The stored content is 9 + 9 = 18 bytes, which is shown as "18 B" below.
        backend.games.storeUpload(user, "dev1", "notes.txt", "line one\nline two\n");

        HuangFileManagerActivity page = open(2);
        ViewPager pager = page.findViewById(R.id.viewPager);
        assertEquals(2, pager.getCurrentItem());
        ListView list = pageView(page, UploadFileRecordListFragment.class).findViewById(R.id.listView);
        waitFor("record listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View rec = row(list, 0);
        assertEquals("notes.txt", text(rec, R.id.gameName));
        assertEquals("18 B", text(rec, R.id.sizeView));
        assertTrue(text(rec, R.id.timeView).length() > 0);
        assertEquals(page.getString(R.string.download), text(rec, R.id.downloadState));

        // Tapping the row's download area fetches the record, and the label changes to button_look
        // once it is done.
        rec.findViewById(R.id.downloadLay).performClick();
        String look = page.getString(R.string.button_look);
        waitFor("record downloaded", () -> look.equals(text(row(list, 0), R.id.downloadState)));
        // The record's download is kept as an UPLOAD_TYPE task, and its file holds exactly the
        // uploaded text.
        DownLoadTask task = AppConstants.downloadManager.getAllDownLoadInfo(
                DownLoadTask.DownLoad_Type.UPLOAD_TYPE.getValue(), false).get(0);
        assertEquals("line one\nline two\n",
                new String(java.nio.file.Files.readAllBytes(new File(task.fileName).toPath()), "UTF-8"));

        // the local upload page lists it too
        page.findViewById(R.id.menuLay).findViewWithTag(1).performClick();
        ListView local = pageView(page, UploadFileListFragment.class).findViewById(R.id.listView);
        waitFor("local task listed", () -> local.getAdapter() != null && local.getAdapter().getCount() == 1);

        // The tag-2 entry switches back to records, and list still refers to that page's ListView.
        page.findViewById(R.id.menuLay).findViewWithTag(2).performClick();
        row(list, 0).findViewById(R.id.deleteView).performClick();
        // Deleting a record first asks for confirmation; the positive button carries the deletion
        // out.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("record deleted", () -> list.getAdapter().getCount() == 0);
        // The record is removed on the backend too, not just from the list.
        assertTrue(backend.games.uploads().isEmpty());
    }

    @Test
    public void aDownloadRetriedAfterRotationShowsItsEndOnTheRestoredPage() throws Exception {
        DownLoadTask chess = AppConstants.downloadManager.addDownloadTask_Task("Chess", "chess.apk", "",
                backend.games.fileUrl("chess.apk"), "", DownLoadTask.DownLoad_Type.GAME_TYPE, "pack_21", "com.chess");
        // The download fails before the page is opened, so the page shows it as failed from the
        // start.
        waitFor("missing file fails", () -> chess.state == DownloadManagerPro.STATUS_FAILED);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        HuangFileManagerActivity.startAtPage(host, 0);
        ActivityController<HuangFileManagerActivity> controller = Robolectric.buildActivity(
                HuangFileManagerActivity.class, Shadows.shadowOf(host).getNextStartedActivity()).setup();

        // recreate destroys the activity and builds a new one, so the page and list found below
        // belong to the restored activity.
        controller.recreate(); // rotation
        HuangFileManagerActivity page = controller.get();
        ListView list = pageView(page, GameDownloadFragment.class).findViewById(R.id.listview);
        waitFor("download listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        backend.games.addFile("chess.apk", "chess v1\n");
        row(list, 0).findViewById(R.id.download).performClick();
        String install = page.getString(R.string.button_install);
        // The label is install rather than open because com.chess is not installed in this test.
        waitFor("finished download shown", () -> install.equals(text(row(list, 0), R.id.download)));
    }
}
