/*
 * Runs the first-run start path and the push-alias logging through the Screens helper, which
 * starts activities and follows the ones they launch, against a BackendServer with a single
 * account. Whether the guide appears depends on SettingsPrefs' first-run flag. Push behaviour is
 * checked only through ShadowLog lines under the PushHelper tag, which in this build report
 * failure with the message "no push service in this build". messages collects a tag's log text,
 * and since slices it from an index taken before an action, so only that action's lines are
 * matched.
 */
package com.pelvevik.autorun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;

import backend.BackendServer;

import com.pelvevik.autorun.config.SettingsPrefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The first-run guide on the start path, and the push alias that follows login and logout. */
@RunWith(RobolectricTestRunner.class)
public class GuideAndPushTest {
    private static final String PHONE = "13800000001";
    private static final String PHONE_STATE = "android.permission.READ_PHONE_STATE";

    private final Screens screens = new Screens();
    private final Context app = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer();
        backend.start();
        backend.accounts.addUser(PHONE, "123456");
    }

    @After
    public void stop() {
        screens.close();
        backend.stop();
    }

    @Test
    public void firstRunGoesThroughTheGuideAndNewUserHelpToMain() throws Exception {
        screens.start(WelcomeActivity.class, new Intent());
        WelcomeGuideActivity guide = screens.next(WelcomeGuideActivity.class);

        // a second after it shows, the guide asks for phone state; the grant reaches its callback
        screens.idle(1000);
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(guide).getLastRequestedPermission();
        assertArrayEquals(new String[] {PHONE_STATE}, asked.requestedPermissions);
        // The log line is absent before the grant, which shows that it comes from the callback and
        // not from the request.
        assertFalse(messages("WelcomeGuideActivity").contains("allow read phone state"));
        // Robolectric shows no permission prompt, so the grant is delivered by calling the
        // callback directly.
        guide.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(messages("WelcomeGuideActivity").contains("allow read phone state"));

        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewPager);
        // The newUser button sits on the last page, so the pager jumps there; 100 ms of looper
        // time lets that page's view come up before it is looked up inside the pager.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        screens.idle(100);
        pager.findViewById(R.id.newUser).performClick();
        WelcomeNewUserHelpActivity help = screens.next(WelcomeNewUserHelpActivity.class);
        // The guide finishes when it opens the new-user help, so going back from help does not
        // return to it.
        assertTrue(guide.isFinishing());
        Screens.click(help, R.id.skipView);
        screens.next(MainActivity.class);
    }

    @Test
    public void theGuideLeadsToLoginAndIsNotShownAgain() throws Exception {
        screens.start(WelcomeActivity.class, new Intent());
        WelcomeGuideActivity guide = screens.next(WelcomeGuideActivity.class);
        Screens.click(guide, R.id.goLogin);
        screens.next(LoginActivity.class);

        // Going to login clears the first-run flag, so the second start from WelcomeActivity goes
        // straight to LoginActivity.
        assertFalse(SettingsPrefs.isFirstRunGuide(app));
        screens.start(WelcomeActivity.class, new Intent());
        screens.next(LoginActivity.class);
    }

    @Test
    public void logoutClearsAndLoginSetsThePushAlias() throws Exception {
        // The first-run flag is cleared so that WelcomeActivity skips the guide on the way to the
        // logged-in main screen.
        SettingsPrefs.setFirstRunGuide(app, false);
        MainActivity main = screens.loggedIn(PHONE, "123456", 3);

        // The log size is taken before logout, so since() matches only the lines that logout
        // writes.
        int before = messages("PushHelper").size();
        main.findViewById(R.id.change_account).performClick();
        LoginActivity login = screens.next(LoginActivity.class);
        assertTrue(since(before).contains(
                "removeAlias isSuccess=false , message=no push service in this build , aliastype=icloud_user_msg"));

        // The index is taken again so that the addAlias line is matched only among the lines the
        // login writes.
        before = messages("PushHelper").size();
        Screens.type(login, R.id.numberInput, PHONE);
        Screens.type(login, R.id.pwdInput, "123456");
        Screens.click(login, R.id.login);
        screens.waitForToast(login.getString(R.string.login_succ));
        assertTrue(since(before).contains(
                "addAlias isSuccess=false , message=no push service in this build , aliastype=icloud_user_msg"));
    }

    /**
     * Returns a subList view of a fresh copy; from must not exceed the current count of PushHelper
     * lines.
     */
    private static List<String> since(int from) {
        List<String> all = messages("PushHelper");
        return all.subList(from, all.size());
    }

    /**
     * Copies each log item's message for the tag, in the order in which they were logged.
     */
    private static List<String> messages(String tag) {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }
}
