/*
 * Robolectric tests of the NPS window screens, driven through the BoxScreens helpers and the
 * backend they hold. Before each test, setUp creates a user with one box and one window named
 * "W1". Each test opens the box menu entry, reaches the "all windows" list and acts on row 1. The
 * tests check three things: tapping an unbound window only shows a toast, binding a client that
 * has no hosts shows an empty step, and a token that no longer matches sends the user to the login
 * screen.
 */
package com.pelvevik.autorun.nps.fragment;

import static com.pelvevik.autorun.frp.BoxScreens.answerInput;
import static com.pelvevik.autorun.frp.BoxScreens.currentPage;
import static com.pelvevik.autorun.frp.BoxScreens.find;
import static com.pelvevik.autorun.frp.BoxScreens.fragment;
import static com.pelvevik.autorun.frp.BoxScreens.idle;
import static com.pelvevik.autorun.frp.BoxScreens.row;
import static com.pelvevik.autorun.frp.BoxScreens.rows;
import static com.pelvevik.autorun.frp.BoxScreens.topWindow;
import static com.pelvevik.autorun.frp.BoxScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import backend.BoxApi;

import com.pelvevik.autorun.LoginActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.frp.BoxScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The rules the NPS window jobs rest on: unbound windows, an empty bind step, an expired login. */
@RunWith(RobolectricTestRunner.class)
public class NpsWindowRulesTest {
    private BoxScreens screens;
    private BoxApi nps;

    @Before
    public void setUp() throws Exception {
        screens = new BoxScreens();
        screens.addBox("1", "Box A", 1);
        nps = screens.backend.boxes;
        // This is the only window seeded, and every test reaches it through row(…, 1).
        nps.addWindow(screens.user, "W1");
    }

    @After
    public void tearDown() {
        // Shuts down the screens built in setUp so the next test starts from a new BoxScreens.
        screens.stop();
    }

    private static String label(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private RecyclerView allWindows(Activity host) throws Exception {
        // Finds the parent fragment in the host and takes the view of its current pager page. It
        // then returns the RecyclerView that rows(…, 1) picks out of that page.
        return rows(currentPage(fragment(host, NpsWindowGroupParentFragment.class).getView()), 1);
    }

    @Test
    public void anUnboundWindowDoesNotPlay() throws Exception {
        Activity host = screens.openFromBoxMenu(R.string.frp_group_menu6_name);
        row(allWindows(host), 1).performClick();
        idle(100);
        // The toast asking the user to bind a device is the only visible result of the tap.
        assertEquals(label(R.string.please_bind_nps_deviec), ShadowToast.getTextOfLatestToast());
        // No activity was started, so tapping the window did not open any player.
        assertNull(Shadows.shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void aClientWithoutHostsShowsAnEmptyStep() throws Exception {
        // The client has a name but no hosts, which is what produces the empty step below.
        nps.addClient(screens.user, "dev-1");
        Activity host = screens.openFromBoxMenu(R.string.frp_group_menu6_name);
        row(allWindows(host), 1).findViewById(R.id.more).performClick();
        ((ViewGroup) topWindow().findViewById(R.id.content)).getChildAt(4).performClick();
        final SelectBindDeviceDialog dialog = fragment(host, SelectBindDeviceDialog.class);
        // Polls until the dialog's list has built its first row, the client just added, and
        // returns that row's view.
        View client = waitFor("client", () -> find(dialog.getView(), RecyclerView.class).findViewHolderForAdapterPosition(0).itemView);
        client.performClick();

        // The list being GONE is the sign of the empty host step.
        waitFor("empty step", () -> find(dialog.getView(), RecyclerView.class).getVisibility() == View.GONE);
        TextView title = find(dialog.getView(), TextView.class);
        // The title is the client name, then " > ", then the host-selection label.
        assertEquals("dev-1 > " + label(R.string.nps_bind_select_host), title.getText().toString());
        // No host list was requested for the client, as the backend's request log shows.
        assertFalse(screens.backend.requests().contains("type=devid_host_term"));
    }

    @Test
    public void anExpiredLoginOpensTheLoginScreen() throws Exception {
        final Activity host = screens.openFromBoxMenu(R.string.frp_group_menu6_name);
        // Called only so the fragment and its current page exist before the token changes. The
        // returned list is not used.
        allWindows(host);
        screens.user.token = "signed-in-elsewhere"; // the backend answers 3030 from now on
        fragment(host, NpsWindowGroupParentFragment.class).getView().findViewById(R.id.menu1).performClick();
        ListView entries = topWindow().findViewById(R.id.listView);
        entries.getAdapter().getView(1, null, entries).performClick(); // add a group
        answerInput("G2");
        Intent login = waitFor("login", () -> Shadows.shadowOf(host).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The group add was refused, so the user still has no groups.
        assertEquals(0, nps.groups(screens.user).size());
    }
}
