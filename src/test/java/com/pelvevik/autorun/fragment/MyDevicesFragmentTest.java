/*
 * Tests the devices tab against the backend from DeviceTestSupport, on a fixed 360x1000dp screen.
 * Each test adds its devices first and then calls openTab, which keeps the fragment and its
 * ViewPager. The helpers read the current page's RecyclerView, its item count, the group label and
 * the latest popup. The tests cover group pages and the group picker, the buy cell, the detail
 * intent, playing through the device's cloud phone, the column picker, refresh, and periodic
 * screenshot requests.
 */
package com.pelvevik.autorun.fragment;

import static com.pelvevik.autorun.DeviceTestSupport.deviceRow;
import static com.pelvevik.autorun.DeviceTestSupport.idleFor;
import static com.pelvevik.autorun.DeviceTestSupport.nextStarted;
import static com.pelvevik.autorun.DeviceTestSupport.open;
import static com.pelvevik.autorun.DeviceTestSupport.shownDevices;
import static com.pelvevik.autorun.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelvevik.app.PlayerActivity;
import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.DeviceTestSupport;
import com.pelvevik.autorun.NewBuyPaymentActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.DeviceAdapter;
import com.pelvevik.autorun.frp.BoxScreens;
import com.pelvevik.control.ControlView;

import backend.DeviceApi;
import device.CloudPhoneStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Tab 1 of the main screen: the user's devices by group, the group and column pickers, refresh, screenshots. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class MyDevicesFragmentTest extends DeviceTestSupport {
    private MyDevicesFragment fragment;
    private ViewPager pager;

    private void openTab() throws Exception {
        fragment = DeviceTestSupport.openDevicesTab();
        pager = (ViewPager) fragment.getView().findViewById(R.id.viewPager);
    }

    private RecyclerView shownList() {
        return shownDevices(fragment);
    }

    private int shownDeviceCount() {
        // The count includes the buy cell that ends each list.
        return ((DeviceAdapter) shownList().getAdapter()).getDeviceItems().size();
    }

    private String menuText() {
        return ((TextView) fragment.getView().findViewById(R.id.menu1Text)).getText().toString();
    }

    private static PopupWindow latestPopup() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void listsTheDevicesByGroupAndThePickerShowsOneGroup() throws Exception {
        backend.devices.addDevice(user, "a1", "Office", 5 * 86400);
        DeviceApi.Device home = backend.devices.addDevice(user, "b1", "Home", 3600);
        backend.devices.addDevice(user, "a2", "Office", 0);
        openTab();

        assertEquals(3, pager.getAdapter().getCount()); // all, Office, Home
        assertEquals(fragment.getString(R.string.all_device), menuText());
        // Three devices plus the buy cell.
        assertEquals(4, shownDeviceCount()); // and the buy cell, last: it opens the buy page
        // Waits until the buy cell is laid out, because its click listener sits on the cell's
        // parent view.
        waitFor(() -> shownList().findViewById(R.id.add2) != null);
        ((View) shownList().findViewById(R.id.add2).getParent()).performClick();
        assertEquals(NewBuyPaymentActivity.class.getName(), nextStarted().getComponent().getClassName());

        fragment.getView().findViewById(R.id.menu1).performClick();
        ListView groups = (ListView) latestPopup().getContentView().findViewById(R.id.listView);
        // Row 2 of the group picker is Home, which pages the ViewPager to page 2.
        groups.getAdapter().getView(2, null, groups).performClick();
        waitFor(() -> pager.getCurrentItem() == 2 && shownList() != null && shownList().findViewById(R.id.deviceDetail) != null);
        assertEquals("Home", menuText());
        // Home's one device plus the buy cell.
        assertEquals(2, shownDeviceCount()); // the last group ends with the buy cell

        shownList().findViewById(R.id.deviceDetail).performClick();
        Intent detail = nextStarted();
        assertEquals(DeviceDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives both the device id and its group name.
        assertEquals(home.id, detail.getStringExtra("id"));
        assertEquals("Home", detail.getStringExtra("device_group_name"));
    }

    @Test
    public void tappingADevicePlaysItOnItsCloudPhone() throws Exception {
        DeviceApi.Device d = backend.devices.addDevice(user, "a1", "Office", 86400);
        DeviceDetailActivity.setShowHelp(RuntimeEnvironment.getApplication(), false); // help already seen
        openTab();
        waitFor(() -> deviceRow(fragment, d.id) != null);
        deviceRow(fragment, d.id).performClick();
        DeviceTestSupport.confirmLatestDialog(); // not on Wi-Fi: play anyway
        Intent play = nextStarted();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        PlayerActivity player = open(play);

        CloudPhoneStub phone = backend.devices.phone(d);
        // The stub's first line is auth with "u" plus the device id and the intent's tokent_pass
        // extra; each await gives up after 5000 ms.
        assertEquals("auth u" + d.id + " " + play.getStringExtra("tokent_pass"), phone.awaitLine("auth", 5000));
        assertNotNull(phone.awaitLine("start", 5000));
        // connectView turns invisible once the player has connected.
        waitFor(() -> player.findViewById(R.id.connectView).getVisibility() == View.INVISIBLE);
        long now = SystemClock.uptimeMillis();
        // A touch-down at (10, 20) on the player's ControlView.
        BoxScreens.find(player.getWindow().getDecorView(), ControlView.class)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        // The touch reaches the phone as a points line that ends with its coordinates.
        assertTrue(phone.awaitLine("points 0 1", 5000).endsWith(" 10 20"));
        player.findViewById(R.id.phone_back).performClick();
        // The back button sends the command line cmd 257 5.
        assertEquals("cmd 257 5", phone.awaitLine("cmd 257", 5000));
    }

    @Test
    public void theColumnPickerSetsTwoThreeOrFourColumns() throws Exception {
        backend.devices.addDevice(user, "a1", "Office", 86400);
        openTab();
        // The grid starts with 2 columns.
        assertEquals(2, ((GridLayoutManager) shownList().getLayoutManager()).getSpanCount());

        fragment.getView().findViewById(R.id.menu2).performClick();
        LinearLayout choices = (LinearLayout) latestPopup().getContentView().findViewById(R.id.content);
        // The third choice sets 4 columns, and it is saved so loadColumnNum returns it.
        choices.getChildAt(2).performClick();
        idleFor(10);
        assertEquals(4, ((GridLayoutManager) shownList().getLayoutManager()).getSpanCount());
        assertEquals(4, MyDevicesFragment.loadColumnNum(fragment.getActivity()));

        fragment.getView().findViewById(R.id.menu2).performClick();
        ((LinearLayout) latestPopup().getContentView().findViewById(R.id.content)).getChildAt(1).performClick();
        idleFor(10);
        assertEquals(3, ((GridLayoutManager) shownList().getLayoutManager()).getSpanCount());
    }

    @Test
    public void refreshReloadsAndScreenshotsComeEveryTenSeconds() throws Exception {
        backend.devices.addDevice(user, "a1", "Office", 86400);
        openTab();
        assertEquals(2, shownDeviceCount()); // with the buy cell
        // Snapshots are counted before idling, so any increase proves a periodic request was made.
        final int shots = snapCount();
        // Advances 10000 ms, one screenshot period.
        idleFor(10000);
        waitFor(() -> snapCount() > shots);

        // The new device appears only after refresh reloads the list: two devices plus the buy
        // cell make 3.
        backend.devices.addDevice(user, "a2", "Office", 86400);
        fragment.getView().findViewById(R.id.refresh).performClick();
        waitFor(() -> shownList() != null && shownDeviceCount() == 3);
    }

    /**
     * Counts the host requests whose path starts with task=snap.
     */
    private int snapCount() {
        int n = 0;
        for (String path : backend.devices.hostRequests()) {
            if (path.startsWith("task=snap")) {
                n++;
            }
        }
        return n;
    }
}
