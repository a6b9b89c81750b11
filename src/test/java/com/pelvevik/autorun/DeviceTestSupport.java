package com.pelvevik.autorun;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.autorun.adapter.DeviceViewBinder;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.fragment.MyDevicesFragment;

import backend.AccountApi;
import backend.BackendServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What the device tests share: a logged-in user on the backend stand-in, and waiting for replies. */
public abstract class DeviceTestSupport {
    protected final BackendServer backend = new BackendServer();
    protected AccountApi.User user;

    @Before
    public void startBackend() throws Exception {
        user = startAndLogin(backend, "13800000001");
    }

    @After
    public void stopBackend() {
        backend.devices.stop();
        backend.stop();
        AppConstants.currentUser = null;
    }

    /** Starts the stand-in, adds the account and logs in through the app's login call, as LoginActivity does. */
    public static AccountApi.User startAndLogin(BackendServer backend, String account) throws Exception {
        backend.start();
        AccountApi.User user = backend.accounts.addUser(account, "123456");
        login(account);
        return user;
    }

    public static void login(String account) throws Exception {
        String reply = HttpHelper.login(account, "123456", "", "", RuntimeEnvironment.getApplication());
        UserInfo info = UserInfo.parseUser(new JSONObject(reply).getJSONObject("data"));
        AppConstants.setCurrentUser(info, account, "123456");
    }

    /** Runs the main looper (its clock 10 ms a step) until check holds; background requests get 5 s. */
    public static void waitFor(Callable<Boolean> check) throws Exception {
        for (int i = 0; i < 500; i++) {
            idleFor(10);
            if (check.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    /** Moves the main looper's clock on (timers, delayed messages). */
    public static void idleFor(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the next activity started from the app and returns its intent. */
    public static Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity an intent names, the way the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the main screen and taps tab 1, the user's devices; waits for its list. */
    public static MyDevicesFragment openDevicesTab() throws Exception {
        return openDevicesTab(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    public static MyDevicesFragment openDevicesTab(MainActivity main) throws Exception {
        ((ViewGroup) main.findViewById(R.id.menu_layout)).getChildAt(1).performClick();
        idleFor(10);
        MyDevicesFragment found = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyDevicesFragment) {
                found = (MyDevicesFragment) f;
            }
        }
        final MyDevicesFragment tab = found;
        waitFor(() -> shownDevices(tab) != null);
        return tab;
    }

    /** The device list on the page of tab 1 shown now; null before it has one. */
    public static RecyclerView shownDevices(MyDevicesFragment tab) {
        ViewPager pager = (ViewPager) tab.getView().findViewById(R.id.viewPager);
        if (pager.getAdapter() == null) {
            return null;
        }
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        RecyclerView list = page.getView() == null ? null : (RecyclerView) page.getView().findViewById(R.id.recyclerView);
        return list != null && list.getAdapter() != null ? list : null;
    }

    /** The row of this device on the shown page (the row's tag is its holder, the device its screenshot's tag). */
    public static View deviceRow(MyDevicesFragment tab, String deviceId) {
        RecyclerView list = shownDevices(tab);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            Object holder = list.getChildAt(i).getTag();
            if (holder instanceof DeviceViewBinder.DeviceViewHolder
                    && deviceId.equals(((DeviceInfo) ((DeviceViewBinder.DeviceViewHolder) holder).shotView.getTag()).getId())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the detail of one device from tab 1, as a tap on its row's detail button does. */
    public static DeviceDetailActivity openDetail(final String deviceId) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final MyDevicesFragment tab = openDevicesTab(main.get());
        waitFor(() -> deviceRow(tab, deviceId) != null);
        deviceRow(tab, deviceId).findViewById(R.id.deviceDetail).performClick();
        Intent intent = nextStarted();
        main.pause().stop(); // the detail covers the list, which stops its screenshots
        final DeviceDetailActivity detail = DeviceTestSupport.open(intent);
        waitFor(() -> detail.findViewById(R.id.head_button).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** Clicks the function grid cell with this title. */
    public static void clickFunction(Activity detail, int titleId) {
        GridView grid = (GridView) detail.findViewById(R.id.gridView1);
        ListAdapter adapter = grid.getAdapter();
        String title = detail.getString(titleId);
        for (int i = 0; i < adapter.getCount(); i++) {
            View cell = adapter.getView(i, null, grid);
            if (title.contentEquals(((TextView) cell.findViewById(R.id.textView1)).getText())) {
                cell.performClick();
                return;
            }
        }
        throw new AssertionError("no function " + title);
    }

    public static void confirmLatestDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits until the latest toast says text. */
    public static void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The list (R.id.listView) of the tab shown now. */
    public static ListView shownList(FragmentActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && f.getView() != null) {
                return (ListView) f.getView().findViewById(R.id.listView);
            }
        }
        return null;
    }

    /** The list of the tab shown now, once it has this many rows. */
    public static ListView waitForRows(final FragmentActivity screen, final int rows) throws Exception {
        waitFor(() -> {
            ListView list = shownList(screen);
            return list != null && list.getAdapter() != null
                    && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == rows;
        });
        return shownList(screen);
    }
}
