/*
 * Robolectric tests that drive the box list screen against a stubbed box served through the
 * BoxScreens harness. Each test registers a box and its containers on a fresh BoxScreens, opens
 * MainActivity through open(), and then acts on list rows. It checks the resulting toasts,
 * dialogs, open windows, started activities, the stub's container state and the stub's log of
 * requests. The box and the activity are set inside each test body, and tearDown stops the harness
 * after each test.
 */
package com.pelvevik.autorun.frp.fragment;

import static com.pelvevik.autorun.frp.BoxScreens.clickMenu;
import static com.pelvevik.autorun.frp.BoxScreens.confirmDialog;
import static com.pelvevik.autorun.frp.BoxScreens.currentPage;
import static com.pelvevik.autorun.frp.BoxScreens.fragment;
import static com.pelvevik.autorun.frp.BoxScreens.idle;
import static com.pelvevik.autorun.frp.BoxScreens.row;
import static com.pelvevik.autorun.frp.BoxScreens.rows;
import static com.pelvevik.autorun.frp.BoxScreens.text;
import static com.pelvevik.autorun.frp.BoxScreens.topWindow;
import static com.pelvevik.autorun.frp.BoxScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import box.FrpBoxStub;

import com.pelvevik.autorun.MainActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.frp.BoxScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the box jobs rest on: the firmware gate, one running container a slot, shared containers, failures. */
@RunWith(RobolectricTestRunner.class)
public class FrpBoxRulesTest {
    /**
     * Harness holding the backend and the stubbed boxes; it is rebuilt before each test and
     * stopped after it.
     */
    private BoxScreens screens;
    private FrpBoxStub box;
    /**
     * Set by open(), so it is null until a test has opened the list.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        screens = new BoxScreens();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    /**
     * Resolves a string resource against the Robolectric application, so assertions compare
     * against the same text the app shows.
     */
    private static String label(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Starts the main screen, moves to the second tab when type is "2", and returns the box list
     * fragment's current page once it holds the given number of rows; any other type stays on the
     * default tab.
     */
    private RecyclerView open(String type, int rows) throws Exception {
        main = screens.startMain();
        if ("2".equals(type)) {
            BoxScreens.clickTab(main, 2);
        }
        return rows(currentPage(fragment(main, FrpBoxListFragment.class).getView()), rows);
    }

    /**
     * apiVersion 1117 is one below the required 1118, so both the create entry and the
     * slot-control entry must stop at the old-version dialog.
     */
    @Test
    public void createAndSlotControlNeedApiVersion1118() throws Exception {
        box = screens.addBox("1", "Box A", 1);
        box.apiVersion = 1117;
        RecyclerView list = open("1", 1);
        // The row's more menu is reopened on each pass, and each entry is expected to show the
        // same message.
        for (int entry : new int[] {R.string.frp_window_opt_menu5_name, R.string.frp_window_opt_menu4_name}) {
            row(list, 1).findViewById(R.id.moreLay).performClick();
            clickMenu(label(entry));
            assertEquals(label(R.string.frp_box_info_system_manager_version_is_old),
                    Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Dismissing clears the dialog before the next pass opens the menu again.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // Lets pending work run before the request log is read, so a request sent late by either
        // entry would still show up; the log holds only the link and list calls made while
        // opening.
        idle(100);
        assertEquals("[/api/v1/remote/link, /api/v1/containers/list]", box.requests().toString());
    }

    @Test
    public void onlyOneContainerOfASlotRuns() throws Exception {
        // Slot 1 gets a running container and a stopped one; starting the stopped one must be
        // refused on the client side.
        box = screens.addBox("1", "Box A", 1);
        box.addContainer(1, "phone-1", true);
        FrpBoxStub.Container other = box.addContainer(1, "other", false);
        RecyclerView list = open("1", 1);
        row(list, 1).findViewById(R.id.moreLay).performClick();
        clickMenu(label(R.string.frp_window_opt_menu4_name));
        // Waits until the slot dialog lists both containers of slot 1.
        RecyclerView slot = rows(fragment(main, FrpBoxChildControlListDialogFragment.class), 2);
        assertEquals("phone-1", text(row(slot, 1), R.id.name)); // the running one comes first

        row(slot, 2).findViewById(R.id.run).performClick();
        idle(100);
        assertEquals(label(R.string.start_device_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("Exited", other.status);
        // The start was refused without a request to the device container endpoint, and the stub
        // still reports the container as Exited.
        assertFalse(box.requests().contains("/api/v1/devices/container/"));
    }

    @Test
    public void sharedContainersAreBlockedOnBoxTypeOne() throws Exception {
        box = screens.addBox("1", "Box A", 1);
        // A rentUser on the container marks it as shared with another user.
        box.addContainer(1, "phone-1", true).rentUser = "friend";
        RecyclerView list = open("1", 1);
        // Captured before the clicks, so the assertSame below shows that the more button opened no
        // new window.
        View top = topWindow();

        row(list, 1).performClick();
        idle(100);
        assertEquals(label(R.string.share_state_yet_cant_opt), ShadowToast.getTextOfLatestToast());
        row(list, 1).findViewById(R.id.moreLay).performClick();
        idle(100);
        assertSame(top, topWindow());
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
    }

    /**
     * Slot 2 has no mapped port; the list must still load, with slot 2 shown as free rather than
     * failing the whole page.
     */
    @Test
    public void aSlotWithoutAMappedPortDoesNotFailTheList() throws Exception {
        box = screens.addBox("1", "Box A", 2);
        box.addContainer(1, "phone-1", true);
        box.unlink(2);
        RecyclerView list = open("1", 2);
        assertEquals("phone-1", text(row(list, 1), R.id.name));
        assertEquals(label(R.string.free_state), text(row(list, 2), R.id.name));
    }

    @Test
    public void aRefusedConnectionOpensNoPlayer() throws Exception {
        // Type "2" takes the second tab in open(), and a row click there asks for confirmation
        // before connecting.
        box = screens.addBox("2", "Box C", 1);
        FrpBoxStub.Container phone = box.addContainer(1, "phone-c", true);
        RecyclerView list = open("2", 1);
        // The app still thinks the container is running, so only the stub's refusal stops the
        // connection.
        phone.status = "Exited"; // stopped since the list was loaded

        row(list, 1).performClick();
        confirmDialog();
        // The connection runs asynchronously, so the test polls until the stub's refusal text
        // appears as the latest toast.
        waitFor("refusal", () -> "container is not running".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
    }
}
