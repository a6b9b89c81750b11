/*
 * Drives the file-upload screen under Robolectric against an in-process BackendServer, then checks
 * both the dialogs the screen shows and what the server recorded. setUp starts the server,
 * registers one user with a fixed token and publishes it as AppConstants.currentUser; tearDown
 * clears that static and stops the server. Each test writes a real file into the app's files
 * directory, marks the network as connected Wi-Fi, and opens FileUploadingActivity from the same
 * intent its static start method builds. waitFor then polls the main looper until the expected
 * dialog text appears, and the outcome is read from backend.games.uploads() and
 * backend.requests().
 */
package com.pelvevik.autorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import backend.AccountApi;
import backend.BackendServer;
import backend.GameApi;

import com.pelvevik.autorun.bean.AppItem;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Uploading a file to a cloud device online: object storage and the server's answers. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {
    private BackendServer backend;
    private AccountApi.User user;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer();
        backend.start();
        user = backend.accounts.addUser("demo", "123456");
        // The token is set before currentUser is built from it, so the identity the app holds
        // carries the same uid and token as this server account.
        user.token = "token-demo";
        AppConstants.currentUser = UserInfo.parseUser(new JSONObject().put("uid", user.uid).put("token", user.token));
    }

    @After
    public void tearDown() {
        // AppConstants.currentUser is static and outlives the test, so it is cleared here so that
        // no later test starts with this user.
        AppConstants.currentUser = null;
        backend.stop();
    }

    /**
     * Polls for at most 10 seconds. Each round runs main-looper work due within the next 20 ms of
     * looper time, then sleeps 10 ms of real time so server threads can answer. The condition is
     * checked once more after the loop and asserted with `what` as the message, so a timeout fails
     * under that label, and a condition that turns true right at the deadline still passes.
     */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The main looper is paused under Robolectric and runs posted work only when advanced,
            // so without this the screen's callbacks would never run.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Writes the content as UTF-8, replacing any earlier file of the same name in this test's
     * files directory.
     */
    private static File file(String name, String content) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Must run before startUpload so the screen's network check already sees a connected Wi-Fi
     * network.
     */
    private static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Builds a script item: isSystemApp is true, both name and packageName are the file name, and
     * size is the byte length, so "print('hello')\n" gives 15.
     */
    private static AppItem script(File f) {
        AppItem item = new AppItem();
        item.isSystemApp = true;
        item.name = f.getName();
        item.packageName = f.getName();
        item.path = f.getAbsolutePath();
        item.size = f.length();
        return item;
    }

    /** Opens the upload page the way FileUploadSelectActivity does; returns it once it has set up. */
    private static ActivityController<FileUploadingActivity> startUpload(AppItem item, String deviceId) {
        // A bare set-up Activity serves as the launcher, because start needs one to launch from
        // for a result.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FileUploadingActivity.start(host, item, deviceId, null);
        // The intent the host would have started is taken from its shadow, so the screen is built
        // with exactly the extras start packs; setup() then runs it through create, start and
        // resume.
        Intent intent = Shadows.shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FileUploadingActivity.class, intent).setup();
    }

    /**
     * Returns "" when there is no dialog or the latest one is no longer showing, so callers keep
     * polling instead of matching a dismissed message. The cast assumes the latest dialog is an
     * AlertDialog.
     */
    private static String dialogText() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : Shadows.shadowOf(d).getMessage().toString();
    }

    /**
     * Expects one recorded upload carrying the file's name, the device id as tid and the full
     * content, a progress text of 100%, and a success dialog whose confirm button finishes the
     * screen with RESULT_OK.
     */
    @Test
    public void aFileIsUploadedOnlineThroughObjectStorageAndReported() throws Exception {
        File f = file("bot.lua", "print('hello')\n");
        wifi();
        FileUploadingActivity page = startUpload(script(f), "dev1").get();

        waitFor("upload reported", () -> dialogText().contains(page.getString(R.string.upload_succ)));
        assertEquals("100%", ((TextView) page.findViewById(R.id.progressText)).getText().toString());
        List<GameApi.Upload> uploads = backend.games.uploads();
        assertEquals(1, uploads.size());
        assertEquals("bot.lua", uploads.get(0).fileName);
        assertEquals("dev1", uploads.get(0).tid);
        assertEquals("print('hello')\n", uploads.get(0).content);
        assertEquals(1, uploads.get(0).result);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(page).getResultCode());
    }

    @Test
    public void theServersStateDecidesWhetherTheFileIsSent() throws Exception {
        File f = file("bot.lua", "print('hello')\n");
        // Records the same file on dev1 beforehand, so the first case is the server's
        // already-present answer.
        backend.games.storeUpload(user, "dev1", "bot.lua", "print('hello')\n");
        wifi();
        // 200: the device already has this file, nothing is sent
        FileUploadingActivity same = startUpload(script(f), "dev1").get();
        waitFor("already there", () -> dialogText().equals("file already on the device"));
        assertEquals(1, backend.games.uploads().size());
        // The absence of upload/sign.php from the request log shows that the screen stopped before
        // starting the object-storage step.
        assertFalse(backend.requests().contains("upload/sign.php"));

        // 5050: not enough cloud space; after the user agrees the file is still sent
        backend.games.uploadQuota = 20;
        // The quota is lowered before this screen opens, so that dev2 gets the not-enough-space
        // answer; confirming it still sends the file, which makes the count 2.
        FileUploadingActivity full = startUpload(script(f), "dev2").get();
        waitFor("no space", () -> dialogText().startsWith("not enough cloud space"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("sent anyway", () -> dialogText().contains(full.getString(R.string.upload_succ)));
        assertEquals(2, backend.games.uploads().size());

        // an app the server has itself can be installed without sending it
        backend.games.addGame("21", "Chess", "chess").launchPackage = "com.chess";
        // This item is not marked isSystemApp and its packageName matches the launchPackage given
        // to game "21", so the server offers installation without sending the file, and the count
        // stays at 2.
        AppItem app = new AppItem();
        app.name = "Chess";
        app.packageName = "com.chess";
        app.version = "1.0";
        app.path = file("chess.apk", "chess\n").getAbsolutePath();
        FileUploadingActivity free = startUpload(app, "dev1").get();
        waitFor("offered", () -> dialogText().equals("this app can be installed without uploading it"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("installed", () -> dialogText().contains(free.getString(R.string.use_free_stream_upload_succ)));
        assertEquals(2, backend.games.uploads().size());

        // an item without a file has nothing to upload
        AppItem gone = script(f);
        gone.path = null;
        // With a null path the screen finishes and shows the toast during setup itself, so these
        // checks need no waitFor.
        FileUploadingActivity missing = startUpload(gone, "dev1").get();
        assertTrue(missing.isFinishing());
        assertEquals(missing.getString(R.string.upload_file_no_exists),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
