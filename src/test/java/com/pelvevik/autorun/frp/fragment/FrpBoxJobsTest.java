/*
 * Drives MainActivity's FRP box tabs end to end against the in-process backend and box servers
 * that BoxScreens starts. Each test starts from setUp's type-1 Box A, which has two slots and a
 * running container phone-1 in slot 1. It opens MainActivity, waits until the box tab's current
 * page shows rows, and then works through popups, dialogs and tiles. After each action it polls
 * with waitFor until the box server's state or the view text matches. The tests cover browsing and
 * switching boxes, saving the column count, box info and rename, playback from a type-2 box, and
 * slot operations.
 */
package com.pelvevik.autorun.frp.fragment;

import static com.pelvevik.autorun.frp.BoxScreens.clickMenu;
import static com.pelvevik.autorun.frp.BoxScreens.confirmDialog;
import static com.pelvevik.autorun.frp.BoxScreens.currentPage;
import static com.pelvevik.autorun.frp.BoxScreens.fragment;
import static com.pelvevik.autorun.frp.BoxScreens.idle;
import static com.pelvevik.autorun.frp.BoxScreens.answerInput;
import static com.pelvevik.autorun.frp.BoxScreens.pullDown;
import static com.pelvevik.autorun.frp.BoxScreens.row;
import static com.pelvevik.autorun.frp.BoxScreens.rows;
import static com.pelvevik.autorun.frp.BoxScreens.text;
import static com.pelvevik.autorun.frp.BoxScreens.topWindow;
import static com.pelvevik.autorun.frp.BoxScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import box.FrpBoxStub;

import device.CloudPhoneStub;

import com.pelvevik.app.PlayerActivity;
import com.pelvevik.autorun.MainActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.frp.BoxScreens;
import com.pelvevik.autorun.tools.PrefUtils;
import com.pelvevik.control.ControlView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The FRP box jobs, each from MainActivity's box tabs against the backend and box stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FrpBoxJobsTest {
    private BoxScreens screens;
    private FrpBoxStub boxA;
    /**
     * Slot 1's running container from setUp. Tests set its expiry and read its status after a
     * restart.
     */
    private FrpBoxStub.Container phone1;

    @Before
    public void setUp() throws Exception {
        screens = new BoxScreens();
        boxA = screens.addBox("1", "Box A", 2);
        // The arguments are the slot, the name and whether the container is up. spare-2 below is
        // created with false and later counts as up once started.
        phone1 = boxA.addContainer(1, "phone-1", true);
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    /**
     * Resolves a string resource so that menu clicks and assertions use the same text the app
     * shows.
     */
    private static String label(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Box tab 0 and its current page's list of containers. */
    private RecyclerView boxList(FrpBoxListFragment tab, int rows) throws Exception {
        // rows also waits for the refresh header at position 0, so boxList(tab, 2) needs at least
        // 3 adapter items. Box A's two slots give two tiles.
        return rows(currentPage(tab.getView()), rows);
    }

    @Test
    public void browseBoxesAndContainers() throws Exception {
        // The expiry is one day ahead (86,400,000 ms), in the same pattern the tile is expected to
        // contain.
        String soon = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 86400000L));
        phone1.extime = soon;
        // Renting slot 2's container to another user makes tile 2 show a share state, while tile
        // 1's share view stays GONE.
        boxA.addContainer(2, "phone-2", true).rentUser = "friend";
        // Box B is type 1 and appears in tab 0's picker, while Box C is type 2 and belongs to tab
        // 2.
        screens.addBox("1", "Box B", 1);
        screens.addBox("2", "Box C", 1);

        MainActivity main = screens.startMain();
        final FrpBoxListFragment tab = fragment(main, FrpBoxListFragment.class);
        RecyclerView list = boxList(tab, 2);
        // Box A, added first, is the box shown on the first page.
        assertEquals("Box A", text(tab.getView(), R.id.menu1Text));
        View tile = row(list, 1);
        assertEquals("phone-1", text(tile, R.id.name));
        assertTrue(text(tile, R.id.number), text(tile, R.id.number).contains(soon));
        assertEquals(View.GONE, tile.findViewById(R.id.shareState).getVisibility());
        assertTrue(text(row(list, 2), R.id.shareState).contains("friend"));

        // the snapshots are fetched again every 5 s
        final int shots = boxA.snapshots(1);
        // Advances the looper clock by 5 s so that the periodic snapshot fetch comes due.
        idle(5000);
        waitFor("snapshot refresh", () -> boxA.snapshots(1) > shots);

        // the picker lists the type-1 boxes; pulling it down reloads them
        screens.addBox("1", "Box D", 1);
        tab.getView().findViewById(R.id.menu1).performClick();
        // Box D was added after the list loaded and Box C is type 2, so the picker still holds
        // only Box A and Box B.
        assertEquals(2, ((ListView) topWindow().findViewById(R.id.listView)).getAdapter().getCount());
        // pullDown moves in steps of 400 / 4 = 100 px and releases at 410.
        pullDown(topWindow().findViewById(R.id.pull_refresh_view), 400);
        // The reload shows as the ViewPager's page count reaching 3, one page each for A, B and D.
        waitFor("reload", () -> ((ViewPager) tab.getView().findViewById(R.id.viewPager)).getAdapter().getCount() == 3);
        tab.getView().findViewById(R.id.menu1).performClick();
        ListView names = topWindow().findViewById(R.id.listView);
        // Row 1 of the reloaded picker is Box B.
        names.getAdapter().getView(1, null, names).performClick();
        idle(100);
        assertEquals("Box B", text(tab.getView(), R.id.menu1Text));

        // the last box is opened again next time; tab 2 lists the type-2 boxes
        MainActivity again = screens.startMain();
        FrpBoxListFragment tab0 = fragment(again, FrpBoxListFragment.class);
        // A new MainActivity opens on Box B, the box picked last.
        waitFor("Box B again", () -> "Box B".equals(text(tab0.getView(), R.id.menu1Text)));
        BoxScreens.clickTab(again, 2);
        // Tab 0 and tab 2 each hold a FrpBoxListFragment, so the fragments are scanned for a
        // visible one titled Box C instead of taking the first visible match.
        waitFor("Box C", () -> {
            for (Fragment f : again.getSupportFragmentManager().getFragments()) {
                if (f instanceof FrpBoxListFragment && f.isVisible() && "Box C".equals(text(f.getView(), R.id.menu1Text))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void columnCountIsSavedAndApplied() throws Exception {
        MainActivity main = screens.startMain();
        FrpBoxListFragment tab = fragment(main, FrpBoxListFragment.class);
        final RecyclerView list = boxList(tab, 2);
        tab.getView().findViewById(R.id.menu3).performClick();
        // This top-menu entry opens the column-count popup, whose content's third child is clicked
        // next.
        clickMenu(label(R.string.frp_group_menu1_name));
        ((ViewGroup) topWindow().findViewById(R.id.content)).getChildAt(2).performClick();
        idle(100);

        // The default 0 makes this fail if nothing was saved under column_show_num.
        assertEquals(4, PrefUtils.getInt(main, "column_show_num", 0));
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        FrpBoxListFragment next = fragment(screens.startMain(), FrpBoxListFragment.class);
        // A fresh MainActivity reads the saved value and applies the same span count to its grid.
        assertEquals(3, ((GridLayoutManager) boxList(next, 2).getLayoutManager()).getSpanCount());
    }

    @Test
    public void boxInfoAndRename() throws Exception {
        MainActivity main = screens.startMain();
        final FrpBoxListFragment tab = fragment(main, FrpBoxListFragment.class);
        // Waits for the rows so the top menu acts on a loaded Box A.
        boxList(tab, 2);
        tab.getView().findViewById(R.id.menu3).performClick();
        clickMenu(label(R.string.frp_group_menu4_name));
        final FrpBoxDetailInfoDialogFragment info = fragment(main, FrpBoxDetailInfoDialogFragment.class);
        // The info has loaded once the device id reported by box A appears in the dialog.
        waitFor("system info", () -> boxA.deviceId.equals(text(info.getView(), R.id.deviceId)));
        assertEquals("box", text(info.getView(), R.id.name));

        info.getView().findViewById(R.id.name).performClick();
        // answerInput types into the first EditText of the latest AlertDialog and presses its
        // positive button.
        answerInput("Rack 7");
        // One rename must reach the tab title, the box server and the info dialog.
        waitFor("renamed", () -> "Rack 7".equals(text(tab.getView(), R.id.menu1Text)));
        assertEquals("Rack 7", boxA.deviceName);
        assertEquals("Rack 7", text(info.getView(), R.id.name));
    }

    @Test
    public void tappingTheNameOfABoxWhoseInfoFailedDoesNotCrash() throws Exception {
        MainActivity main = screens.startMain();
        final FrpBoxListFragment tab = fragment(main, FrpBoxListFragment.class);
        boxList(tab, 2);
        // Stopping box A before the info opens makes the info request fail, which the app reports
        // with the load_data_fail toast.
        boxA.stop();
        tab.getView().findViewById(R.id.menu3).performClick();
        clickMenu(label(R.string.frp_group_menu4_name));
        FrpBoxDetailInfoDialogFragment info = fragment(main, FrpBoxDetailInfoDialogFragment.class);
        waitFor("load failed", () -> label(R.string.load_data_fail).equals(ShadowToast.getTextOfLatestToast()));

        info.getView().findViewById(R.id.name).performClick();
        // No AlertDialog means tapping the name after a failed load did not open the rename input.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aRenameKeepsNonAsciiLetters() throws Exception {
        MainActivity main = screens.startMain();
        FrpBoxListFragment tab = fragment(main, FrpBoxListFragment.class);
        boxList(tab, 2);
        tab.getView().findViewById(R.id.menu3).performClick();
        clickMenu(label(R.string.frp_group_menu4_name));
        final FrpBoxDetailInfoDialogFragment info = fragment(main, FrpBoxDetailInfoDialogFragment.class);
        waitFor("system info", () -> boxA.deviceId.equals(text(info.getView(), R.id.deviceId)));

        info.getView().findViewById(R.id.name).performClick();
        answerInput("机架 7");
        // The name is checked on the box server's side, so the non-ASCII letters must survive the
        // request unchanged.
        waitFor("renamed", () -> "机架 7".equals(boxA.deviceName));
    }

    @Test
    public void openContainerOfATypeTwoBox() throws Exception {
        // A type-2 box is listed under tab 2, and its slot-1 container is rented out like the tile
        // in the browsing test.
        FrpBoxStub boxC = screens.addBox("2", "Box C", 1);
        FrpBoxStub.Container phone = boxC.addContainer(1, "phone-c", true);
        phone.rentUser = "friend";
        // Granted up front so the app's checks for these permissions pass.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity main = screens.startMain();
        BoxScreens.clickTab(main, 2);
        FrpBoxListFragment tab = fragment(main, FrpBoxListFragment.class);
        waitFor("tab 2", () -> "Box C".equals(text(tab.getView(), R.id.menu1Text)));

        row(boxList(tab, 1), 1).performClick();
        confirmDialog(); // not on Wi-Fi: play anyway
        // waitFor treats a null Intent as not yet, so this returns once the app has started the
        // player.
        Intent play = waitFor("player", () -> Shadows.shadowOf(main).getNextStartedActivity());

        // Before starting the player, the app must call the box's connect auth endpoint.
        assertTrue(boxC.requests().contains("/api/v1/connect/auth"));
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        int port = boxC.slotPort(1);
        assertEquals("rtsp://127.0.0.1:" + port + "/desktop", play.getStringExtra("rtsp_url"));
        // The container token is split at '#' into two extras, so joining them with '#' must give
        // the token back.
        assertEquals(phone.token, play.getStringExtra("tokent_user") + "#" + play.getStringExtra("tokent_pass"));
        assertEquals(port, play.getIntExtra("control_port", 0));
        assertEquals("http://127.0.0.1:" + boxC.port(), play.getStringExtra("frp_opt_url"));
        // frp_opt_params is JSON that carries the container id.
        assertEquals(phone.id, new JSONObject(play.getStringExtra("frp_opt_params")).getString("id"));

        // the player plays it on the slot's cloud phone; a touch and the back key arrive there
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        CloudPhoneStub slot = boxC.phone(1);
        // On the cloud phone the same token arrives with '#' replaced by a space.
        assertEquals("auth " + phone.token.replace('#', ' '), slot.awaitLine("auth", 5000));
        assertNotNull(slot.awaitLine("start", 5000));
        // connectView turning INVISIBLE is the sign that playback is showing.
        waitFor("play", () -> player.findViewById(R.id.connectView).getVisibility() == View.INVISIBLE);
        long now = SystemClock.uptimeMillis();
        BoxScreens.find(player.getWindow().getDecorView(), ControlView.class)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        // A touch at (10, 20) on the ControlView must arrive as a points line ending in those
        // coordinates.
        assertTrue(slot.awaitLine("points 0 1", 5000).endsWith(" 10 20"));
        player.findViewById(R.id.phone_back).performClick();
        assertEquals("cmd 257 5", slot.awaitLine("cmd 257", 5000));
    }

    @Test
    public void restartCreateAndControlASlot() throws Exception {
        // A second container in slot 2 that is not up, so slot 2 starts with no running container.
        final FrpBoxStub.Container spare = boxA.addContainer(2, "spare-2", false);
        MainActivity main = screens.startMain();
        FrpBoxListFragment tab = fragment(main, FrpBoxListFragment.class);
        final RecyclerView list = boxList(tab, 2);

        // restart the running container of slot 1
        row(list, 1).findViewById(R.id.moreLay).performClick();
        // This entry of slot 1's tile menu restarts the container. The status "Up 1 second" shows
        // the restart reached the box.
        clickMenu(label(R.string.frp_window_opt_menu3_name));
        // the app's own toast too, so that it does not come after the create's below
        waitFor("restart", () -> phone1.status.equals("Up 1 second")
                && label(R.string.operate_succ).equals(ShadowToast.getTextOfLatestToast()));

        // create a container in the free slot 2
        row(list, 2).findViewById(R.id.moreLay).performClick();
        clickMenu(label(R.string.frp_window_opt_menu5_name));
        FrpBoxCreateDeviceDialogFragment create = fragment(main, FrpBoxCreateDeviceDialogFragment.class);
        // This firmware choice is expected to create the container with image "gms".
        create.getView().findViewById(R.id.fireware_type2).performClick();
        create.getView().findViewById(R.id.confirm).performClick();
        // Slot 2 now holds spare-2 plus the new container, so 2 containers, and the new one is at
        // index 1.
        waitFor("created", () -> boxA.containers(2).size() == 2);
        assertEquals("gms", boxA.containers(2).get(1).imageName);
        waitFor("creating toast", () -> label(R.string.creating).equals(ShadowToast.getTextOfLatestToast()));

        // the slot's control list: start one, and the tile follows; rename, new device, delete
        row(list, 2).findViewById(R.id.moreLay).performClick();
        clickMenu(label(R.string.frp_window_opt_menu4_name));
        FrpBoxChildControlListDialogFragment control = fragment(main, FrpBoxChildControlListDialogFragment.class);
        // The control list shows slot 2's two containers after its header.
        RecyclerView slot = rows(control, 2);
        assertEquals("spare-2", text(row(slot, 1), R.id.name));
        row(slot, 1).findViewById(R.id.run).performClick();
        // Starting spare-2 from the control list must also update tile 2 in the box list.
        waitFor("started", () -> spare.isUp() && "spare-2".equals(text(row(list, 2), R.id.name)));

        // The control list reloads after the start, so its RecyclerView is fetched again.
        final RecyclerView slotNow = rows(control, 2);
        // Once reloaded, the run button shows the guanji label for the now running spare-2.
        waitFor("list reloaded", () -> label(R.string.guanji).equals(text(row(slotNow, 1), R.id.run)));
        row(slotNow, 1).findViewById(R.id.more).performClick();
        clickMenu(label(R.string.frp_window_opt_menu1_name));
        answerInput("renamed");
        waitFor("renamed", () -> "renamed".equals(spare.name) && "renamed".equals(text(row(list, 2), R.id.name)));

        // Kept to detect the change made by the new-device entry.
        String deviceId = spare.deviceId;
        row(slotNow, 1).findViewById(R.id.more).performClick();
        clickMenu(label(R.string.more_operate_menu_randome_device));
        waitFor("new device", () -> !deviceId.equals(spare.deviceId));

        row(slotNow, 1).findViewById(R.id.more).performClick();
        clickMenu(label(R.string.more_operate_menu_delete));
        // Deleting asks for confirmation first.
        confirmDialog();
        // Waits until the box server no longer has spare-2 and tile 2 shows the free-state text.
        waitFor("deleted", () -> boxA.container(spare.id) == null
                && label(R.string.free_state).equals(text(row(list, 2), R.id.name)));
    }
}
