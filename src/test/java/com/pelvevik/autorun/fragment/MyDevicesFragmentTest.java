package com.pelvevik.autorun.fragment;

import static com.pelvevik.autorun.DeviceTestSupport.idleFor;
import static com.pelvevik.autorun.DeviceTestSupport.nextStarted;
import static com.pelvevik.autorun.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelvevik.app.PlayerActivity;
import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.DeviceTestSupport;
import com.pelvevik.autorun.MainActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.DeviceAdapter;

import backend.DeviceApi;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    /** Starts the main screen and opens tab 1, as a tap on it does; waits for the list. */
    private void openDevicesTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.menu_layout)).getChildAt(1).performClick();
        idleFor(10);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyDevicesFragment) {
                fragment = (MyDevicesFragment) f;
            }
        }
        pager = (ViewPager) fragment.getView().findViewById(R.id.viewPager);
        waitFor(() -> pager.getAdapter() != null && shownList() != null);
    }

    /** The device list on the page shown now. */
    private RecyclerView shownList() {
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        RecyclerView list = page.getView() == null ? null : (RecyclerView) page.getView().findViewById(R.id.recyclerView);
        return list != null && list.getAdapter() != null ? list : null;
    }

    private int shownDeviceCount() {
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
        openDevicesTab();

        assertEquals(3, pager.getAdapter().getCount()); // all, Office, Home
        assertEquals(fragment.getString(R.string.all_device), menuText());
        assertEquals(3, shownDeviceCount());

        fragment.getView().findViewById(R.id.menu1).performClick();
        ListView groups = (ListView) latestPopup().getContentView().findViewById(R.id.listView);
        groups.getAdapter().getView(2, null, groups).performClick();
        waitFor(() -> pager.getCurrentItem() == 2 && shownList() != null && shownList().findViewById(R.id.deviceDetail) != null);
        assertEquals("Home", menuText());
        assertEquals(1, shownDeviceCount());

        shownList().findViewById(R.id.deviceDetail).performClick();
        Intent detail = nextStarted();
        assertEquals(DeviceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(home.id, detail.getStringExtra("id"));
        assertEquals("Home", detail.getStringExtra("device_group_name"));
    }

    @Test
    public void tappingADevicePlaysIt() throws Exception {
        DeviceApi.Device d = backend.devices.addDevice(user, "a1", "Office", 86400);
        DeviceDetailActivity.setShowHelp(RuntimeEnvironment.getApplication(), false); // help already seen
        openDevicesTab();
        RecyclerView list = shownList();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.deviceDetail) != null) {
                list.getChildAt(i).performClick();
            }
        }
        DeviceTestSupport.confirmLatestDialog(); // not on Wi-Fi: play anyway
        Intent play = nextStarted();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("u" + d.id, play.getStringExtra("tokent_user"));
    }

    @Test
    public void theColumnPickerSetsTwoThreeOrFourColumns() throws Exception {
        backend.devices.addDevice(user, "a1", "Office", 86400);
        openDevicesTab();
        assertEquals(2, ((GridLayoutManager) shownList().getLayoutManager()).getSpanCount());

        fragment.getView().findViewById(R.id.menu2).performClick();
        LinearLayout choices = (LinearLayout) latestPopup().getContentView().findViewById(R.id.content);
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
        openDevicesTab();
        assertEquals(1, shownDeviceCount());
        final int shots = snapCount();
        idleFor(10000);
        waitFor(() -> snapCount() > shots);

        backend.devices.addDevice(user, "a2", "Office", 86400);
        fragment.getView().findViewById(R.id.refresh).performClick();
        waitFor(() -> shownList() != null && shownDeviceCount() == 2);
    }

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
