/*
 * Drives the device detail screen as opened by openDetail, which starts the main screen, taps the
 * devices tab and then the device row's detail button. Each test adds devices to the backend with
 * a remaining time in seconds. It then acts through clicks, raw touch events, the function grid
 * (clickFunction) and dialog confirms. Results are awaited with waitFor or waitForToast, which
 * step the main looper, because the screen answers from background requests. Checks read both the
 * views and the backend's records: host requests, device entries, names and saved settings.
 */
package com.pelvevik.autorun;

import static com.pelvevik.autorun.DeviceTestSupport.clickFunction;
import static com.pelvevik.autorun.DeviceTestSupport.confirmLatestDialog;
import static com.pelvevik.autorun.DeviceTestSupport.idleFor;
import static com.pelvevik.autorun.DeviceTestSupport.nextStarted;
import static com.pelvevik.autorun.DeviceTestSupport.openDetail;
import static com.pelvevik.autorun.DeviceTestSupport.waitFor;
import static com.pelvevik.autorun.DeviceTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelvevik.app.PlayerActivity;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.config.DeviceOuterNetMappingSaveTool;

import backend.DeviceApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** The device detail screen as the list opens it: its load, the function grid and each job on it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailActivityTest extends DeviceTestSupport {

    /**
     * Casts to TextView, so an id that is not a text view fails with ClassCastException and a
     * missing id with NullPointerException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDeviceItsTimeAndFreshScreenshots() throws Exception {
        // 3 * 86400 + 5 * 3600 + 100 is 277300 seconds; the expected text below has only days and
        // hours, so the extra 100 seconds must not show.
        DeviceApi.Device d = backend.devices.addDevice(user, "Phone A", "Office", 3 * 86400 + 5 * 3600 + 100);
        DeviceDetailActivity detail = openDetail(d.id);

        assertEquals("Phone A", text(detail, R.id.deviceName));
        assertEquals("Office", text(detail, R.id.groupName));
        assertEquals(String.format(detail.getString(R.string.html_text_prefix), "3天5小时"), text(detail, R.id.remainTimeView1));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.devicePlay).getVisibility());
        // The first screenshot request goes out in the background, so the test polls the backend's
        // host log for it instead of checking at once.
        waitFor(() -> backend.devices.hostRequests().contains("task=snap&level=1"));
        // Counts the requests so far, so a larger count later proves a further screenshot was
        // asked for; final because the lambda captures it.
        final int shots = backend.devices.hostRequests().size();
        // Moves the looper clock on 6 s so any timer-driven screenshot request can fire before the
        // next wait.
        idleFor(6000);
        waitFor(() -> backend.devices.hostRequests().size() > shots);
    }

    @Test
    public void aFlingShowsTheNextOrPreviousDevice() throws Exception {
        // Two devices, opened on the first, so a next fling has a device to reach and a previous
        // fling can come back to this one.
        final DeviceApi.Device first = backend.devices.addDevice(user, "One", "Office", 86400);
        backend.devices.addDevice(user, "Two", "Home", 86400);
        final DeviceDetailActivity detail = openDetail(first.id);
        View help = detail.findViewById(R.id.gestureSwitchDeviceHelp);
        assertEquals(View.VISIBLE, help.getVisibility());

        fling(detail, true);
        waitFor(() -> "Two".equals(text(detail, R.id.deviceName)) && "Home".equals(text(detail, R.id.groupName)));
        // Down and up at one point, 50 ms apart, with the same down time, form a single tap rather
        // than a drag.
        long now = SystemClock.uptimeMillis();
        help.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        help.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0)); // a tap hides the help
        assertEquals(View.GONE, help.getVisibility());
        // Flinging the other way from the second device must return to the first.
        fling(detail, false);
        waitFor(() -> "One".equals(text(detail, R.id.deviceName)));
    }

    /** A quick horizontal fling across the middle of the detail, right to left (next) or left to right. */
    private static void fling(Activity detail, boolean next) {
        View swipe = detail.findViewById(R.id.swipeLayout);
        int[] at = new int[2];
        // Events go to the decor view, which uses window coordinates, so the swipe layout's
        // position in the window is added to each x and y.
        swipe.getLocationInWindow(at);
        float y = at[1] + swipe.getHeight() / 2f;
        // A next fling runs from 80% to 20% of the width, a previous one the reverse; on a
        // 1000-pixel view at x 0, next goes from 800 to 200.
        float from = at[0] + swipe.getWidth() * (next ? 0.8f : 0.2f);
        float to = at[0] + swipe.getWidth() * (next ? 0.2f : 0.8f);
        View window = detail.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Four moves 10 ms apart cover the span in quarter steps (650, 500, 350, 200 in that
        // example), so the gesture carries speed and not just start and end points.
        for (int i = 1; i <= 4; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, y, 0));
        }
        // Up lands on the end point 50 ms after down, 600 pixels in 50 ms in the example.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to, y, 0));
    }

    @Test
    public void playOpensThePlayerWithTheDeviceStream() throws Exception {
        DeviceApi.Device d = backend.devices.addDevice(user, "Phone A", "Office", 86400);
        DeviceDetailActivity detail = openDetail(d.id);

        detail.findViewById(R.id.devicePlay).performClick();
        // The dialog asks about Wi-Fi, which suggests the test's network is not Wi-Fi; confirming
        // goes on to play.
        confirmLatestDialog(); // not on Wi-Fi: play anyway
        Intent help = nextStarted(); // the first play shows the operating help, which then plays
        assertEquals(OperateHelpActivity.class.getName(), help.getComponent().getClassName());
        // Started intents are only recorded, so the test starts the help screen itself.
        open(help);
        // Moves the clock on 61 s before expecting the player intent, so a delayed start from the
        // help screen can fire.
        idleFor(61000);
        Intent play = nextStarted();

        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // After the first play the help flag for this screen reads false.
        assertFalse(DeviceDetailActivity.isShowHelp(detail));
        int port = backend.devices.phone(d).getPort(); // the device's cloud phone
        // The stream address uses the loopback host and the device's phone port; the same port is
        // expected as the control port.
        assertEquals("rtsp://127.0.0.1:" + port + "/desktop", play.getStringExtra("rtsp_url"));
        assertEquals("u" + d.id, play.getStringExtra("tokent_user"));
        assertFalse(play.getStringExtra("tokent_pass").isEmpty());
        assertEquals(port, play.getIntExtra("control_port", 0));
        // device_atime must stay close to the 86400 seconds given; above 86000 leaves up to 400
        // seconds for time that passed.
        assertTrue(play.getLongExtra("device_atime", 0) > 86000);
        assertEquals(d.id, ((DeviceInfo) play.getSerializableExtra("device_info")).getId());
    }

    @Test
    public void rebootSendsTheCommandToTheDevice() throws Exception {
        DeviceApi.Device d = backend.devices.addDevice(user, "Phone A", "Office", 86400);
        DeviceDetailActivity detail = openDetail(d.id);

        // The cell is found by its title text, so changing that string or the grid's cell layout
        // breaks the lookup.
        clickFunction(detail, R.string.restart_device2);
        confirmLatestDialog();
        waitForToast(detail.getString(R.string.device_restart_succ));
        // The restart command must have reached the device's host, not just produced the toast.
        assertTrue(backend.devices.hostRequests().contains("restart"));
    }

    @Test
    public void renameSavesTheNewName() throws Exception {
        final DeviceApi.Device d = backend.devices.addDevice(user, "Phone A", "Office", 86400);
        final DeviceDetailActivity detail = openDetail(d.id);

        // The head button opens a popup window, which is read back through the application
        // shadow's latest popup.
        detail.findViewById(R.id.head_button).performClick();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.editName)).setText("我的 手机");
        popup.getContentView().findViewById(R.id.save).performClick();
        // The new name holds a space and non-Latin characters; both must survive to the screen.
        waitFor(() -> "我的 手机".equals(text(detail, R.id.deviceName)));
        // d is the backend's own record, so this proves the save reached the backend.
        assertEquals("我的 手机", d.name);
    }

    @Test
    public void anExpiredDeviceCanBeDestroyed() throws Exception {
        // Zero remaining seconds makes the device expired.
        DeviceApi.Device d = backend.devices.addDevice(user, "Old", "Office", 0);
        DeviceDetailActivity detail = openDetail(d.id);
        // An expired device hides play as INVISIBLE, not GONE, so its space in the layout stays.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.devicePlay).getVisibility());

        clickFunction(detail, R.string.device_detail_recycle_title);
        confirmLatestDialog();
        waitForToast(detail.getString(R.string.destroy_device_succ));
        // A successful destroy closes the detail and removes the device from the backend.
        assertTrue(detail.isFinishing());
        assertNull(backend.devices.device(d.id));
    }

    @Test
    public void switchingGivesANewDevice() throws Exception {
        DeviceApi.Device d = backend.devices.addDevice(user, "Phone A", "Office", 86400);
        DeviceDetailActivity detail = openDetail(d.id);

        clickFunction(detail, R.string.device_detail_change_title);
        confirmLatestDialog();
        waitForToast(detail.getString(R.string.change_device_succ));
        assertTrue(detail.isFinishing());
        // The old device id is gone after the switch.
        assertNull(backend.devices.device(d.id));
        // The user's first device is named "Phone A", so the replacement carries the old name.
        assertEquals("Phone A", backend.devices.devices(user).get(0).name);
    }

    @Test
    public void anOuterNetMappingIsSavedAndReadBack() throws Exception {
        DeviceApi.Device d = backend.devices.addDevice(user, "Phone A", "Office", 86400);
        DeviceDetailActivity detail = openDetail(d.id);

        clickFunction(detail, R.string.outer_ip_mapping);
        // The mapping form is the latest alert dialog; four of its port fields are filled and
        // input3 is left empty.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.ipInput)).setText("example.net");
        ((EditText) dialog.findViewById(R.id.input1)).setText("7001");
        ((EditText) dialog.findViewById(R.id.input2)).setText("7002");
        ((EditText) dialog.findViewById(R.id.input4)).setText("7004");
        ((EditText) dialog.findViewById(R.id.input5)).setText("7005");
        // Tapping the use row turns the use flag on, saved as true below.
        dialog.findViewById(R.id.useLay).performClick();
        dialog.findViewById(R.id.dlg_confirm).performClick();
        waitForToast(detail.getString(R.string.save_succ));

        // Reads the mapping saved under this device id straight from the app's storage, apart from
        // the dialog.
        DeviceInfo.DeviceMappingInfo saved = DeviceOuterNetMappingSaveTool.getInfoByKey(detail, d.id);
        assertNotNull(saved);
        assertEquals("example.net", saved.ip);
        assertTrue(saved.use);
        // Opening the form again must refill it from the saved mapping: the last port and the
        // selected use indicator.
        clickFunction(detail, R.string.outer_ip_mapping);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("7005", ((EditText) dialog.findViewById(R.id.input5)).getText().toString());
        assertTrue(dialog.findViewById(R.id.choiceImageView1).isSelected());
    }
}
