/*
 * Checks the app's start against a backend holding one account: the splash with its ad, logging in
 * automatically or by hand, the login screen's checks and the main screen's tabs. Every test
 * starts with the first-run guide turned off, so the splash goes straight on to login or to the
 * main screen. Screens opens each screen the app starts and runs the looper until the next one
 * appears. Tab checks go through assertShown, which requires exactly one visible fragment of the
 * given class in the content area.
 */
package com.pelvevik.autorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import backend.BackendServer;

import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.SettingsPrefs;
import com.pelvevik.autorun.fragment.MyCenterFragment;
import com.pelvevik.autorun.fragment.MyDevicesFragment;
import com.pelvevik.autorun.frp.fragment.FrpBoxListFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The app's start: splash with its ad, auto-login, the login screen and the main screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String PHONE = "13800000001";

    private final Screens screens = new Screens();
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer();
        backend.start();
        // The only account the backend knows; the other numbers used here get the server's
        // "account does not exist" answer.
        backend.accounts.addUser(PHONE, "123456");
        SettingsPrefs.setFirstRunGuide(RuntimeEnvironment.getApplication(), false);
    }

    @After
    public void stop() {
        screens.close();
        backend.stop();
    }

    @Test
    public void startLogsInAndOpensMainWhoseFourTabsSwitch() throws Exception {
        // MyApplication.onCreate has set up the image loader and the storage paths
        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(AppConstants.appFilePath);
        screens.start(WelcomeActivity.class, new Intent());
        // Nothing is saved yet, so the splash goes to the login screen.
        LoginActivity login = screens.next(LoginActivity.class);
        Screens.type(login, R.id.numberInput, PHONE);
        Screens.type(login, R.id.pwdInput, "123456");
        Screens.click(login, R.id.login);

        MainActivity main = screens.next(MainActivity.class);
        assertTrue(login.isFinishing());
        // The current user name the app keeps is the token the backend issued.
        assertEquals(backend.accounts.byAccount(PHONE).token, AppConstants.getCurrentUserName());
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.menu_layout);
        // Tabs 0 and 2 both show the box list and differ only in their box_type argument, 1 or 2.
        assertShown(main, FrpBoxListFragment.class, "1");
        menu.getChildAt(1).performClick();
        assertShown(main, MyDevicesFragment.class, null);
        menu.getChildAt(2).performClick();
        assertShown(main, FrpBoxListFragment.class, "2");
        menu.getChildAt(3).performClick();
        assertShown(main, MyCenterFragment.class, null);
        // The selected mark sits on the second child of each tab view and moves with the click.
        assertTrue(((ViewGroup) menu.getChildAt(3)).getChildAt(1).isSelected());
        assertFalse(((ViewGroup) menu.getChildAt(0)).getChildAt(1).isSelected());
        menu.getChildAt(0).performClick();
        assertShown(main, FrpBoxListFragment.class, "1");
        // remember-password is on by default, so the next start can log in by itself
        assertEquals(PHONE, UserInfo.getSavedAccount(RuntimeEnvironment.getApplication()));
        assertEquals("123456", UserInfo.getSavedPassword(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void savedAccountLogsInByItself() throws Exception {
        // With credentials saved, the splash logs in by itself and skips the login screen.
        UserInfo.saveCredentials(RuntimeEnvironment.getApplication(), PHONE, "123456");

        screens.start(WelcomeActivity.class, new Intent());
        screens.next(MainActivity.class);

        // The user the app keeps after auto-login is complete, and its account is the uid the
        // backend gave.
        assertTrue(UserInfo.isComplete(AppConstants.currentUser));
        assertEquals(backend.accounts.byAccount(PHONE).uid, AppConstants.getCurrentUserAccount());
        assertTrue(backend.requests().contains("user/login.php"));
    }

    @Test
    public void loginShowsTheServersRefusalAndCatchesEmptyFieldsBeforeAnyRequest() throws Exception {
        LoginActivity login = screens.start(LoginActivity.class, new Intent());

        Screens.type(login, R.id.numberInput, PHONE);
        Screens.click(login, R.id.login);
        assertEquals(login.getString(R.string.input_password_hint), ShadowToast.getTextOfLatestToast());
        // The login button takes one click a second, so time passes on the looper's clock before
        // the next click.
        screens.idle(1000);
        Screens.type(login, R.id.numberInput, "");
        Screens.type(login, R.id.pwdInput, "123456");
        Screens.click(login, R.id.login);
        assertEquals(login.getString(R.string.input_phonenumber_hint), ShadowToast.getTextOfLatestToast());
        // Both empty-field errors are caught on the screen, so no login request reaches the
        // backend.
        assertFalse(backend.requests().contains("user/login.php"));

        screens.idle(1000);
        Screens.type(login, R.id.numberInput, PHONE);
        Screens.type(login, R.id.pwdInput, "654321");
        Screens.click(login, R.id.login);
        // The server's refusal text shows as a toast.
        screens.waitForToast("wrong password");
        screens.idle(1000);
        Screens.type(login, R.id.numberInput, "13900000009");
        Screens.type(login, R.id.pwdInput, "123456");
        Screens.click(login, R.id.login);
        screens.waitForToast("account does not exist");
        assertFalse(login.isFinishing());
        // After both refusals the screen stays open and no user is set.
        assertEquals(null, AppConstants.currentUser);
    }

    @Test
    public void rememberOffKeepsTheAccountButNotThePassword() throws Exception {
        LoginActivity login = screens.start(LoginActivity.class, new Intent());
        // Remember-password starts selected, so one click turns it off.
        Screens.click(login, R.id.remenberView);
        assertFalse(login.findViewById(R.id.remenberView).isSelected());
        Screens.type(login, R.id.numberInput, PHONE);
        Screens.type(login, R.id.pwdInput, "123456");
        Screens.click(login, R.id.login);
        screens.waitForToast(login.getString(R.string.login_succ));

        assertEquals(PHONE, UserInfo.getSavedAccount(RuntimeEnvironment.getApplication()));
        // The account is kept for the next start, but the credentials are not complete, so no
        // auto-login can happen.
        assertFalse(UserInfo.hasSavedCredentials(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void splashAdOpensItsTargetAndSkipGoesOnAtOnce() throws Exception {
        // The ad's target is a page on the backend, which the tap must open as a view intent.
        String target = backend.baseUrl() + "landing?id=a1";
        backend.accounts.addAd("loading", "a1", "Spring sale", 3, target, backend.baseUrl() + "img/a1.png");

        WelcomeActivity welcome = screens.start(WelcomeActivity.class, new Intent());
        // the splash's clock stands still (its 3 s check never comes) while the ad is fetched; a tap on the
        // picture opens the ad once it is there
        Intent opened = null;
        // Each pass runs the looper, taps the picture and checks for a started screen, for 10 s of
        // real time at most, because the ad arrives from a background fetch.
        for (long end = System.currentTimeMillis() + 10000; opened == null && System.currentTimeMillis() < end; ) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Screens.click(welcome, R.id.wele_background);
            opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Thread.sleep(2);
        }
        assertNotNull("the ad never became clickable", opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(target, opened.getDataString());

        // Skip goes on to login at once, without waiting for the splash's own timer.
        Screens.click(welcome, R.id.closeTextView);
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    /** The one fragment of the main screen that is shown now must be of this class (and box_type). */
    private static void assertShown(MainActivity main, Class<?> cls, String boxType) {
        // Pending tab changes are applied first so the check sees the state after the last click.
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only fragments that are added, not hidden and in the content area count as shown; a
            // second one fails the check.
            if (f.isAdded() && !f.isHidden() && f.getId() == R.id.fragmentContent) {
                assertEquals("two tabs shown at once", null, shown);
                shown = f;
            }
        }
        assertNotNull(shown);
        assertEquals(cls, shown.getClass());
        Bundle args = shown.getArguments();
        // A fragment with no arguments counts as having no box_type.
        assertEquals(boxType, args == null ? null : args.getString("box_type"));
        assertNotNull(shown.getView());
        assertEquals(View.VISIBLE, shown.getView().getVisibility());
    }
}
