package com.pelvevik.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.pelvevik.autorun.AboutUsActivity;
import com.pelvevik.autorun.LibraryState;
import com.pelvevik.autorun.MainActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.Screens;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.NetworkUtils;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** About and app update: the check's answer "ver minVer url size md5 log", the dialog, the download and its md5. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private static final String APK = "PK-zeus-5.0-build";

    private final Screens screens = new Screens();
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer();
        backend.start();
        // The same account and password that loggedIn saves in the first test, so the splash login
        // succeeds.
        backend.accounts.addUser("13800000001", "123456");
        // the installer gets the file through FileProvider, whose roots must be this test's directories
        LibraryState.forgetFileProviderRoots();
    }

    @After
    public void stop() {
        screens.close();
        backend.stop();
    }

    /** Asks AboutUs for an update and returns the update dialog, or null when none came. */
    private Dialog check(AboutUsActivity about) {
        Screens.click(about, R.id.updateLay);
        // If nothing shows within waitFor's 10 s bound, the latest dialog is returned anyway,
        // which may be null or already dismissed.
        screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        // Tab index 3 is the one holding the about entry clicked below.
        MainActivity main = screens.loggedIn("13800000001", "123456", 3);
        backend.accounts.publishRelease("5.0", "4.0", APK, "Zeus_5.0##Faster##Fixes");
        main.findViewById(R.id.aboutUsLay).performClick();
        AboutUsActivity about = screens.next(AboutUsActivity.class);

        Dialog dialog = check(about);
        assertNotNull(dialog);
        assertEquals("Zeus_5.0", ((TextView) dialog.findViewById(R.id.titleView)).getText().toString());
        // The minimum version 4.0 is below the published 5.0, so the dialog is expected to stay
        // closable.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.closeView).getVisibility());

        // no installer is registered here, so handing the file over shows as ActivityNotFoundException (and the
        // app's exit that follows a real install is not reached)
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        dialog.findViewById(R.id.upgradeView).performClick();
        try {
            // The condition never holds, so the looper runs the full 10 s; the test expects the
            // app's startActivity to throw out of that looper run before then.
            screens.waitFor(() -> false);
            fail("the download was never handed to the installer");
        } catch (ActivityNotFoundException e) {
            assertEquals(Intent.ACTION_VIEW, e.getMessage());
        }
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), about.getPackageName() + "_5.0.apk");
        File onStorage = new File(AppConstants.appFilePath, apk.getName());
        // The download may land in the app's files directory or under the storage path; either
        // location is accepted.
        File got = apk.exists() ? apk : onStorage;
        assertTrue(got.exists());
        // The file must hash like the published content string, so the download was complete and
        // unaltered.
        assertEquals(NetworkUtils.md5(APK), Md5Util.fileMd5(got.getPath()));
    }

    @Test
    public void sameVersionIsCurrentAndBelowMinVersionTheDialogCannotBeClosed() throws Exception {
        AboutUsActivity about = screens.start(AboutUsActivity.class, new Intent());
        backend.accounts.publishRelease("4.9", "4.0", APK, "same");
        Screens.click(about, R.id.updateLay);
        screens.waitForToast(about.getString(R.string.myinfo_update_tips1));
        assertEquals(null, ShadowDialog.getLatestDialog());

        backend.accounts.publishRelease("5.0", "5.0", APK, "must");
        Dialog dialog = check(about);
        assertNotNull(dialog);
        // With the minimum version equal to the published one, the close button is hidden and the
        // update cannot be skipped.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.closeView).getVisibility());
    }

    @Test
    public void aDownloadWhoseMd5DiffersIsDroppedAndNotInstalled() throws Exception {
        AboutUsActivity about = screens.start(AboutUsActivity.class, new Intent());
        // the file served no longer matches the md5 the check announces
        backend.accounts.publishRelease("5.0", "4.0", APK, "new").apk = "PK-tampered";
        Dialog dialog = check(about);
        dialog.findViewById(R.id.upgradeView).performClick();

        final String tips = about.getString(R.string.update_tips4);
        assertTrue(screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && tips.equals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the md5 mismatch dialog is confirmed, neither download location may still hold the
        // file.
        assertFalse(new File(about.getFilesDir(), about.getPackageName() + "_5.0.apk").exists());
        assertFalse(new File(AppConstants.appFilePath, about.getPackageName() + "_5.0.apk").exists());
        Intent started;
        // Drains every intent started during the test; none may be the ACTION_VIEW handoff to the
        // installer.
        while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertFalse(started.toString(), Intent.ACTION_VIEW.equals(started.getAction()));
        }
    }
}
