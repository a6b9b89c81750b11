/*
 * One Robolectric test covers editing a window group's members. G1 starts with W1 and W2 is loose;
 * the test opens the group screen from the box menu and moves to G1's page, which holds the header
 * and W1. It then opens the edit screen from the page's menu, selects all, and saves. Afterwards
 * the backend's G1 must list W1 then W2, the already captured G1 list must reload to three items,
 * and the request log must contain a window_group call.
 */
package com.pelvevik.autorun.nps;

import static com.pelvevik.autorun.frp.BoxScreens.clickMenu;
import static com.pelvevik.autorun.frp.BoxScreens.currentPage;
import static com.pelvevik.autorun.frp.BoxScreens.fragment;
import static com.pelvevik.autorun.frp.BoxScreens.rows;
import static com.pelvevik.autorun.frp.BoxScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import backend.BoxApi;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.frp.BoxScreens;
import com.pelvevik.autorun.nps.fragment.NpsWindowGroupParentFragment;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Editing a window group's members, opened from the group screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class NpsWindowGroupEditActivityTest {
    private BoxScreens screens;

    @Before
    public void setUp() throws Exception {
        screens = new BoxScreens();
        // Registers one box for every test, so the box tab has a box whose menu can open the group
        // screen.
        screens.addBox("1", "Box A", 1);
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void selectAllAndSaveReloadsTheGroupPage() throws Exception {
        BoxApi nps = screens.backend.boxes;
        BoxApi.Group g1 = nps.addGroup(screens.user, "G1");
        BoxApi.Window w1 = nps.addWindow(screens.user, "W1");
        BoxApi.Window w2 = nps.addWindow(screens.user, "W2");
        g1.windowIds.add(w1.id);
        Activity host = screens.openFromBoxMenu(R.string.frp_group_menu6_name);
        NpsWindowGroupParentFragment parent = fragment(host, NpsWindowGroupParentFragment.class);
        // Waits for the first page, "all", to show its rows before switching pages.
        rows(currentPage(parent.getView()), 2);
        ((ViewPager) parent.getView().findViewById(R.id.viewPager)).setCurrentItem(1);
        final RecyclerView g1List = rows(currentPage(parent.getView()), 1);
        assertEquals(2, g1List.getAdapter().getItemCount()); // header and W1

        parent.getView().findViewById(R.id.menu3).performClick();
        clickMenu(host.getString(R.string.nps_group_menu2_name));
        // Builds the edit screen from the intent the host started.
        final NpsWindowGroupEditActivity edit = (NpsWindowGroupEditActivity) screens.startNext(host);
        // The edit list loads asynchronously and must list both windows, W1 and W2.
        waitFor("windows", () -> ((ListView) edit.findViewById(R.id.listView)).getAdapter().getCount() == 2);
        edit.findViewById(R.id.selectAll).performClick();
        edit.findViewById(R.id.head_button).performClick();

        // The screen finishing is the sign that the save went through.
        waitFor("saved", edit::isFinishing);
        assertEquals(Arrays.asList(w1.id, w2.id), Arrays.asList(g1.windowIds.toArray()));
        // The G1 list read before editing must refresh on its own, to the header plus two windows.
        waitFor("page reloaded", () -> g1List.getAdapter().getItemCount() == 3);
        assertTrue(screens.backend.requests().contains("type=window_group"));
    }
}
