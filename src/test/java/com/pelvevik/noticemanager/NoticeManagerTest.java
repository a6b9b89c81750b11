/*
 * Robolectric tests of notices. The first test follows the chain from login: MainActivity starts
 * TaskSevice, the NoticeManager poll shows MessageDialogActivity, and that leads on to
 * MessageActivity. The other tests cover MessageCache, which keeps seen and unseen notices per
 * kind and per account along with the newest public id, and MainActivity.shouldShowRewardToday.
 * Each test starts a new BackendServer with one account and resets the NoticeManager singleton.
 * stop tears down the service, the screens and the backend.
 */
package com.pelvevik.noticemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import backend.AccountApi;
import backend.BackendServer;

import com.pelvevik.autorun.MainActivity;
import com.pelvevik.autorun.MessageActivity;
import com.pelvevik.autorun.MessageDialogActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.Screens;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.server.task.TaskSevice;
import com.pelvevik.autorun.tools.PrefUtils;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

/** Notices: the main screen starts the task service, whose NoticeManager polls the stand-in and shows what is new. */
@RunWith(RobolectricTestRunner.class)
public class NoticeManagerTest {
    /**
     * This is the phone number of the account that newNoticesPopUpAndLeadToTheMessageList logs in
     * with.
     */
    private static final String PHONE = "13800000001";

    private final Screens screens = new Screens();
    private final Context app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private ServiceController<TaskSevice> service;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer();
        backend.start();
        backend.accounts.addUser(PHONE, "123456");
        // a fresh, idle manager: one left polling by an earlier test would keep sleeping through this one
        NoticeManager.getInstance().destroy();
        // Called again right after destroy so that the test begins with an instance already in
        // place.
        NoticeManager.getInstance();
    }

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
        screens.close();
        backend.stop();
    }

    @Test
    public void newNoticesPopUpAndLeadToTheMessageList() throws Exception {
        // Two public notices are waiting; the first is shown in the dialog.
        backend.accounts.addNotice(null, "Maintenance", "Tonight 2:00-4:00");
        backend.accounts.addNotice(null, "New boxes", "Type 2 boxes are back");
        screens.loggedIn(PHONE, "123456", 0);

        final Intent[] started = new Intent[1];
        // The intent is kept in an array because the lambda can only capture an effectively final
        // variable. The wait succeeds once any service start has been recorded.
        assertTrue("MainActivity did not start the task service", screens.waitFor(() ->
                (started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null));
        assertEquals(TaskSevice.class.getName(), started[0].getComponent().getClassName());
        // The service is built from the captured intent, since that intent was only recorded and
        // not run.
        service = Robolectric.buildService(TaskSevice.class, started[0]).create().startCommand(0, 1);

        MessageDialogActivity dialog = screens.next(MessageDialogActivity.class);
        assertEquals("Maintenance", Screens.text(dialog, R.id.titleView));
        // The shown notice is still marked unseen until its button is tapped.
        assertTrue(MessageCache.hasNoSawPublicMessage(app));
        Screens.click(dialog, R.id.button);
        assertFalse(MessageCache.hasNoSawPublicMessage(app));

        // a second notice came with it, so the dialog leads on to the list
        MessageActivity list = screens.next(MessageActivity.class);
        assertNotNull(list);
        List<NoticeMessage> saved = MessageCache.getPublicMessages(app);
        // The public cache holds exactly one message, and it is marked read.
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).read);
        // The poll reached the new-notice endpoint.
        assertTrue(backend.requests().contains("msg/new.php"));
    }

    @Test
    public void unseenNoticesAreKeptByKindAndByAccount() {
        AccountApi.User a = backend.accounts.addUser("13800000002", "123456");
        // currentUser is built from an empty JSON object and then given the new account's uid,
        // which keys the private records.
        AppConstants.currentUser = UserInfo.parseUser(new org.json.JSONObject());
        AppConstants.currentUser.uid = a.uid;
        MessageCache.saveNoSawPrivateMessage(app, "7");
        MessageCache.saveNoSawPublicMessage(app, "3");
        assertTrue(MessageCache.hasNoSawPrivateMessage(app));
        assertTrue(MessageCache.isNoSawPublicMessage(app, "3"));

        MessageCache.saveSawPublicMessage(app, "3");
        assertFalse(MessageCache.hasNoSawPublicMessage(app));
        assertTrue(MessageCache.isSawPublicMessage(app, "3"));
        // another account has its own private notices
        AppConstants.currentUser.uid = "99999";
        assertFalse(MessageCache.hasNoSawPrivateMessage(app));
        assertFalse(MessageCache.isNoSawPrivateMessage(app, "7"));

        // the poll asks only for what is newer than the newest one kept, which never goes down
        NoticeMessage m = new NoticeMessage();
        m.id = 5;
        MessageCache.savePublicMessage(app, m);
        m.id = 4;
        MessageCache.savePublicMessage(app, m);
        // Saving id 5 and then id 4 leaves the newest at 5.
        assertEquals(5, MessageCache.getPublicNewestId(app));
        assertEquals(2, MessageCache.getPublicMessages(app).size());
        // The list holds both saves, and the last one saved, id 4, comes first.
        assertEquals(4, MessageCache.getPublicMessages(app).get(0).id);
    }

    @Test
    public void aNoticeSeenOnThisDateLastYearDoesNotHideTodays() {
        Calendar lastYear = Calendar.getInstance();
        int day = lastYear.get(Calendar.DAY_OF_YEAR);
        lastYear.add(Calendar.YEAR, -1);
        // This is the same day of the year one year back, so a check on the day of the year alone
        // would count it as today.
        lastYear.set(Calendar.DAY_OF_YEAR, day);
        PrefUtils.putLong(app, "upate_today_reward_show_time", lastYear.getTimeInMillis());
        // Last year's date does not count as today, so the reward is shown.
        assertTrue(MainActivity.shouldShowRewardToday(app));
        PrefUtils.putLong(app, "upate_today_reward_show_time", System.currentTimeMillis());
        // A time of now counts as today, so the reward is not shown again.
        assertFalse(MainActivity.shouldShowRewardToday(app));
    }
}
