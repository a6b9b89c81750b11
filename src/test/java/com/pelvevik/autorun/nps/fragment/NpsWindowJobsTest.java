/*
 * Robolectric tests of the NPS window jobs on the window group screen, opened from the box tab's
 * menu: group add, rename, delete and column count; window add, rename, delete, snapshots and
 * play; and binding a window to a terminal. setUp gives each test one box with one slot, a group
 * G1 holding W1, and a loose window W2. Tests act through the pager's menus and popups and then
 * check both the backend objects and the refreshed lists. Popup and more-menu entries are picked
 * by position, so their order on screen is part of what these tests rely on.
 */
package com.pelvevik.autorun.nps.fragment;

import static com.pelvevik.autorun.frp.BoxScreens.answerInput;
import static com.pelvevik.autorun.frp.BoxScreens.clickMenu;
import static com.pelvevik.autorun.frp.BoxScreens.currentPage;
import static com.pelvevik.autorun.frp.BoxScreens.find;
import static com.pelvevik.autorun.frp.BoxScreens.fragment;
import static com.pelvevik.autorun.frp.BoxScreens.idle;
import static com.pelvevik.autorun.frp.BoxScreens.row;
import static com.pelvevik.autorun.frp.BoxScreens.rows;
import static com.pelvevik.autorun.frp.BoxScreens.text;
import static com.pelvevik.autorun.frp.BoxScreens.topWindow;
import static com.pelvevik.autorun.frp.BoxScreens.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import backend.BoxApi;
import box.FrpBoxStub;

import com.pelvevik.app.PlayerActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.frp.BoxScreens;
import com.pelvevik.autorun.tools.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The NPS window jobs: groups, windows, binding, from the box tab's top menu. */
@RunWith(RobolectricTestRunner.class)
public class NpsWindowJobsTest {
    /**
     * Each field is rebuilt in setUp, and tests change them directly to set backend state.
     */
    private BoxScreens screens;
    private BoxApi nps;
    private FrpBoxStub box;
    private BoxApi.Group g1;
    private BoxApi.Window w1;
    private BoxApi.Window w2;

    @Before
    public void setUp() throws Exception {
        screens = new BoxScreens();
        box = screens.addBox("1", "Box A", 1);
        nps = screens.backend.boxes;
        g1 = nps.addGroup(screens.user, "G1");
        w1 = nps.addWindow(screens.user, "W1");
        w2 = nps.addWindow(screens.user, "W2");
        g1.windowIds.add(w1.id);
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    private static String label(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Opens the group screen from the box menu entry and returns its parent fragment.
     */
    private NpsWindowGroupParentFragment openGroups() throws Exception {
        Activity host = screens.openFromBoxMenu(R.string.frp_group_menu6_name);
        return fragment(host, NpsWindowGroupParentFragment.class);
    }

    /**
     * The pager holds one page for "all" plus one per group, so the page count tracks groups being
     * added and deleted.
     */
    private static int pages(NpsWindowGroupParentFragment parent) {
        return ((ViewPager) parent.getView().findViewById(R.id.viewPager)).getAdapter().getCount();
    }

    /** Picks an entry of the group popup (menu1): the groups, then "add group", "add window". */
    private static void groupPopup(NpsWindowGroupParentFragment parent, int entry) {
        // Opens the group popup, builds the chosen entry's view from the list adapter and clicks
        // it; idle gives the click's handlers time to run.
        parent.getView().findViewById(R.id.menu1).performClick();
        ListView list = topWindow().findViewById(R.id.listView);
        list.getAdapter().getView(entry, null, list).performClick();
        idle(50);
    }

    @Test
    public void windowGroups() throws Exception {
        final NpsWindowGroupParentFragment parent = openGroups();
        waitFor("pages", () -> pages(parent) == 2); // "all" and G1

        // The popup shows "all" and G1 first, so position 2 is "add group".
        groupPopup(parent, 2); // add a group
        answerInput("G2");
        waitFor("added", () -> pages(parent) == 3);
        // The new group comes second in the backend's list, after G1.
        assertEquals("G2", nps.groups(screens.user).get(1).name);

        ((ViewPager) parent.getView().findViewById(R.id.viewPager)).setCurrentItem(1);
        parent.getView().findViewById(R.id.menu3).performClick();
        clickMenu(label(R.string.nps_group_menu3_name)); // rename
        answerInput("G1x");
        waitFor("renamed", () -> "G1x".equals(g1.name) && "G1x".equals(text(parent.getView(), R.id.menu1Text)));

        parent.getView().findViewById(R.id.menu3).performClick();
        clickMenu(label(R.string.nps_group_menu1_name)); // delete
        waitFor("deleted", () -> pages(parent) == 2 && nps.groups(screens.user).size() == 1);

        parent.getView().findViewById(R.id.menu3).performClick();
        clickMenu(label(R.string.nps_group_menu4_name)); // columns
        ((ViewGroup) topWindow().findViewById(R.id.content)).getChildAt(1).performClick();
        idle(50);
        assertEquals(3, PrefUtils.getInt(parent.getActivity(), "column_show_num", 0));
        RecyclerView all = rows(currentPage(parent.getView()), 2);
        assertEquals(2, ((GridLayoutManager) all.getLayoutManager()).getSpanCount());
    }

    @Test
    public void windowsOfAGroup() throws Exception {
        BoxApi.Client client = nps.addClient(screens.user, "dev-1");
        // The terminal points at slot 1 of the stubbed box with control port 7001; binding W1 to
        // it makes the page fetch W1's snapshots from that slot.
        BoxApi.Terminal term = client.addHost("host-a").addTerminal("t1", 1, box.host(), box.slotPort(1), 7001);
        nps.bind(w1, client, term);
        final NpsWindowGroupParentFragment parent = openGroups();
        final RecyclerView all = rows(currentPage(parent.getView()), 2);
        assertEquals("W1", text(row(all, 1), R.id.name));
        waitFor("snapshot", () -> box.snapshots(1) > 0);
        final int shots = box.snapshots(1);
        // Advances the looper by one refresh period so the next snapshot fetch is due.
        idle(10000); // the snapshots are fetched again every 10 s
        waitFor("snapshot refresh", () -> box.snapshots(1) > shots);
        // Leaves the screen and comes back, then checks that the snapshot refresh still runs.
        screens.backgroundAndBack(parent.getActivity());
        final int shotsBefore = box.snapshots(1);
        idle(10000);
        waitFor("snapshot after coming back", () -> box.snapshots(1) > shotsBefore);
        assertEquals("W2", text(row(all, 2), R.id.name));

        // With G2 absent, the popup holds "all", G1, "add group" and "add window", so position 3
        // adds a window.
        groupPopup(parent, 3); // add a window
        answerInput("W3");
        // Three windows show as four adapter items, the header plus three rows.
        waitFor("added", () -> nps.windows(screens.user).size() == 3 && all.getAdapter().getItemCount() == 4);

        final RecyclerView.Adapter<?> beforeRename = all.getAdapter();
        // Entries of a window's more menu are picked by position: 0 renames, 2 deletes, 4 binds.
        row(all, 2).findViewById(R.id.more).performClick();
        ((ViewGroup) topWindow().findViewById(R.id.content)).getChildAt(0).performClick(); // rename
        answerInput("W2x");
        // the rename reloads the page; while that load runs the page skips the delete's reload, so a list
        // read before the delete would come back after it: let the reload finish first
        waitFor("renamed", () -> "W2x".equals(w2.name) && all.getAdapter() != beforeRename
                && "W2x".equals(text(row(all, 2), R.id.name)));

        row(all, 2).findViewById(R.id.more).performClick();
        ((ViewGroup) topWindow().findViewById(R.id.content)).getChildAt(2).performClick(); // delete
        // Back to two windows and three items, the header plus W1 and W3.
        waitFor("deleted", () -> nps.windows(screens.user).size() == 2 && all.getAdapter().getItemCount() == 3);

        row(all, 1).performClick();
        // This waitFor returns the supplier's first non-null result, here the intent of the
        // started player.
        Intent play = waitFor("player", () -> Shadows.shadowOf(parent.getActivity()).getNextStartedActivity());
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("rtsp://127.0.0.1:" + box.slotPort(1) + "/desktop", play.getStringExtra("rtsp_url"));
        // The window's auth_key is split into the user and pass extras, so joining them with "#"
        // must give it back.
        assertEquals(w1.yunInfo.getString("auth_key"), play.getStringExtra("tokent_user") + "#" + play.getStringExtra("tokent_pass"));
        assertEquals(7001, play.getIntExtra("control_port", 0));
    }

    @Test
    public void bindAWindowInThreePicks() throws Exception {
        // dev-0 is added first so that dev-1 sits at position 1; likewise host-a puts host-b at
        // position 1, and t9 is the only terminal, at position 0.
        nps.addClient(screens.user, "dev-0");
        BoxApi.Client client = nps.addClient(screens.user, "dev-1");
        client.addHost("host-a");
        BoxApi.Terminal term = client.addHost("host-b").addTerminal("t9", 9, box.host(), box.slotPort(1), 7009);
        final NpsWindowGroupParentFragment parent = openGroups();
        final RecyclerView all = rows(currentPage(parent.getView()), 2);

        // Captured so the test can tell when the bind reloads the page with a new adapter.
        final RecyclerView.Adapter<?> before = all.getAdapter();
        row(all, 1).findViewById(R.id.more).performClick();
        ((ViewGroup) topWindow().findViewById(R.id.content)).getChildAt(4).performClick(); // bind
        final SelectBindDeviceDialog dialog = fragment(parent.getActivity(), SelectBindDeviceDialog.class);
        pick(dialog, 1, "dev-1");
        pick(dialog, 1, "host-b");
        pick(dialog, 0, "T9");
        waitFor("bound", () -> w1.yunInfo != null);
        assertEquals(7009, w1.yunInfo.getInt("udp_port"));
        // The binding stores the terminal's control port as udp_port and the client id, parsed as
        // an int, as nps_id.
        assertEquals(Integer.parseInt(client.id), w1.yunInfo.getInt("nps_id"));
        waitFor("toast", () -> label(R.string.bind_nps_device_succ).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("page reloaded", () -> all.getAdapter() != before);

        row(all, 1).performClick();
        // After the reload, playing W1 uses the bound port 7009 as its control port.
        Intent play = waitFor("player", () -> Shadows.shadowOf(parent.getActivity()).getNextStartedActivity());
        assertEquals(7009, play.getIntExtra("control_port", 0));
    }

    /** Clicks a row of the bind dialog's current step once it shows the expected text. */
    private static void pick(final SelectBindDeviceDialog dialog, final int position, final String expected) throws Exception {
        // Polls until the dialog's list has a holder at that position whose device name equals the
        // expected text, then returns its item view; a missing or stale holder yields null, so
        // polling goes on.
        View row = waitFor(expected, () -> {
            RecyclerView list = find(dialog.getView(), RecyclerView.class);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder != null && expected.equals(text(holder.itemView, R.id.deviceName)) ? holder.itemView : null;
        });
        row.performClick();
        idle(50);
    }
}
