/*
 * Robolectric tests that drive PlayerActivity against a CloudPhoneStub on the stream and control
 * port, plus a local JDK HttpServer for command URLs. Each test asserts on the text lines the
 * phone receives and the HTTP requests the server logs. A test builds an intent the way a launch
 * path does (device, window or box) and calls play, which starts the activity and waits until the
 * connecting view is hidden. It then clicks views or has the phone send lines. Waiting uses
 * idleUntil, which advances the main looper in small steps while real threads carry the network
 * traffic. stopPhone tears down the last controller, then the phone and the server.
 */
package com.pelvevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.myt.zeus.R;
import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.config.SettingsPrefs;
import com.pelvevik.control.ImeInputView;
import com.sun.net.httpserver.HttpServer;

import device.CloudPhoneStub;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The remote-control player against a cloud-phone stand-in: what each job puts on the wire. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * The two runtime permissions the camera path needs. They are granted by hand because
     * Robolectric shows no permission dialog.
     */
    private static final String[] CAMERA_MIC = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudPhoneStub phone;
    private HttpServer server;
    /**
     * Each entry is the request path, a space and the body. The server's handler thread appends
     * under the list's lock while the test thread reads.
     */
    private final List<String> requests = new ArrayList<String>();
    /**
     * The activity most recently built by a test or by play. stopPhone destroys it.
     */
    private ActivityController<PlayerActivity> controller;

    @Before
    public void startPhone() throws Exception {
        phone = new CloudPhoneStub();
        // Port 0 takes any free local port. device() and fromBox() read it back through
        // server.getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request is logged before it is answered, so a test can assert on a request even if
        // the player ignores the answer.
        server.createContext("/", exchange -> {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            synchronized (requests) {
                requests.add(exchange.getRequestURI().getPath() + " " + body);
            }
            // The device command URL ends in "restart" and gets 204 with no body, the -1 length.
            // The box container path ends in "cmd" and gets the 200 JSON answer. The reboot test
            // expects the success toast for both.
            if (exchange.getRequestURI().getPath().endsWith("restart")) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                byte[] out = "{\"code\":\"0\",\"message\":\"\"}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopPhone() {
        // Runs the usual teardown only while the last activity is still alive.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        phone.close();
        server.stop(0);
    }

    /** Job 1: from a device, through the permission screen, to a playing stream that stays open. */
    @Test
    public void opensFromDeviceThroughPermissionScreenAndPlays() throws Exception {
        Intent toPermission = fromDevice(device());
        assertEquals(PlayerPermissionActivity.class.getName(), toPermission.getComponent().getClassName());
        ActivityController<PlayerPermissionActivity> perm = Robolectric.buildActivity(PlayerPermissionActivity.class,
                toPermission).setup();
        // Lets half a second of the permission screen's posted work run before the result arrives.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        shadowOf(app).grantPermissions(CAMERA_MIC);
        // Delivers the grant result straight to the activity with request code 0, both permissions
        // granted. This should make it start the player.
        perm.get().onRequestPermissionsResult(0, CAMERA_MIC,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent toPlayer = shadowOf(perm.get()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), toPlayer.getComponent().getClassName());

        // The camera extras and permissions take the player into RtcLib, whose native library is absent.
        PlayerActivity player = play(toPlayer);

        // The token "u#p" from device() arrives as "auth u p", split at the '#'. Level 4 is what
        // the player asks for before any quality is picked.
        assertTrue(phone.getLines().contains("auth u p"));
        assertTrue(phone.getLines().contains("start imagelevel=4 platform=0"));
        assertTrue(player.mControlView.isAttachedToWindow());
        // Ten seconds is past the eight-second start timeout of the next test, so a stream that
        // started must stay open beyond it.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertFalse(player.isFinishing());
    }

    @Test
    public void closesWithAMessageWhenPlayDoesNotStartInEightSeconds() throws Exception {
        // The phone stops answering start, so the player waits for its timeout.
        phone.setAnswerPlay(false);
        controller = Robolectric.buildActivity(PlayerActivity.class, fromWindow()).setup();
        assertEquals("start imagelevel=4 platform=0", phone.awaitLine("start", 5000));

        // Not finishing at 7.9 s and finishing by 8.1 s puts the timeout between those two points
        // after setup.
        shadowOf(Looper.getMainLooper()).idleFor(7900, TimeUnit.MILLISECONDS);
        assertFalse(controller.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertTrue(controller.get().isFinishing());
        assertEquals(app.getString(R.string.connect_timeout), ShadowToast.getTextOfLatestToast());
    }

    /** Job 2: touches arrive relative to the panel with its size; a second finger keeps its pointer index. */
    @Test
    public void touchesReachTheDeviceAsPointsInPanelCoordinates() throws Exception {
        PlayerActivity player = play(fromWindow());
        View panel = player.mControlView;
        // Sizes are sent as floats, for example "1080.0 1920.0", so the expected line is built the
        // same way.
        String size = (float) panel.getWidth() + " " + (float) panel.getHeight();

        panel.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        // The pointer index 1, shifted by ACTION_POINTER_INDEX_SHIFT (8), gives 256. With
        // ACTION_POINTER_DOWN (5) that makes 261, which the second line carries unmasked.
        panel.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                10, 20, 30, 40));

        // The line holds the action, the pointer count, the panel width and height, then one x y
        // pair per pointer.
        assertEquals("points 0 1 " + size + " 10 20", phone.awaitLine("points", 5000));
        assertEquals("points 261 2 " + size + " 10 20 30 40", phone.awaitLine("points", 5000));
    }

    /**
     * A portrait remote (rotate 0) turns touches into its landscape frame, width and height swapped; a tap in the
     * middle of the screen goes past the function bar to the video.
     */
    @Test
    public void portraitRemoteGetsRotatedTouches() throws Exception {
        PlayerActivity player = play(fromWindow());
        phone.send("rotate 0");
        // Robolectric does not change the configuration when an orientation is requested, so once
        // the player asks for portrait the test pushes a portrait Configuration itself.
        idleUntil(() -> player.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Configuration portrait = new Configuration(player.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        shadowOf(Looper.getMainLooper()).idle();
        View panel = player.mControlView;
        View screen = player.getWindow().getDecorView();
        int[] at = new int[2];
        // The panel's offset in the window turns the screen-centre tap into panel coordinates.
        panel.getLocationInWindow(at);
        int x = screen.getWidth() / 2;
        int y = screen.getHeight() / 2;

        screen.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        screen.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));

        // The width and height are swapped, x becomes y minus the panel top, and y becomes the
        // panel width minus the panel-relative x. For a panel at (0,0) that is 1080 wide, a tap at
        // (540, 960) is sent as 960 540.
        assertEquals("points 0 1 " + (float) panel.getHeight() + " " + (float) panel.getWidth() + " " + (y - at[1])
                + " " + (panel.getWidth() - (x - at[0])), phone.awaitLine("points", 5000));
    }

    /** Job 2: back, home, menu and volume from the function bar, the hardware keys and the overlay bar. */
    @Test
    public void keysReachTheDeviceWithTheirCodes() throws Exception {
        PlayerActivity player = play(fromWindow());

        // Nine actions in order: five bar buttons, the hardware volume-up key, and three overlay
        // buttons. The codes below follow them: back 5, home 6, menu 7, volume up 8, volume down
        // 9, then 8, then 5, 6, 7.
        for (int id : new int[] {R.id.phone_back, R.id.phone_home, R.id.phone_menu, R.id.voiceAddView,
                R.id.voiceMinusView}) {
            player.findViewById(id).performClick();
        }
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        for (int id : new int[] {R.id.btn_back, R.id.btn_home, R.id.btn_menu}) {
            player.mControlView.findViewById(id).performClick();
        }

        // Each awaitLine call takes the next matching line, so this loop also checks the order of
        // the commands.
        for (String code : new String[] {"5", "6", "7", "8", "9", "8", "5", "6", "7"}) {
            assertEquals("cmd 257 " + code, phone.awaitLine("cmd 257", 5000));
        }
    }

    /** Job 3: the keyboard the device asks for types text, delete and enter; clipboard text is pushed. */
    @Test
    public void textInputAndClipboardReachTheDevice() throws Exception {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard is filled before play, so its text is pushed as the player starts. The
        // space arrives as '+'.
        cm.setPrimaryClip(ClipData.newPlainText("", "copied here"));
        PlayerActivity player = play(fromWindow());
        assertEquals("clip copied+here", phone.awaitLine("clip", 5000));

        phone.send("ime 1");
        idleUntil(() -> shadowOf((InputMethodManager) player.getSystemService(Context.INPUT_METHOD_SERVICE))
                .isSoftInputVisible());
        // The commit is sent as one text line, "hi you" becoming "hi+you". The one-character
        // delete goes as cmd 258 1 and Enter as cmd 258 2, not as edits of that text.
        InputConnection ic = findIme(player.mControlView).onCreateInputConnection(new EditorInfo());
        ic.commitText("hi you", 1);
        ic.deleteSurroundingText(1, 0);
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("text hi+you", phone.awaitLine("text", 5000));
        assertEquals("cmd 258 1", phone.awaitLine("cmd 258", 5000));
        assertEquals("cmd 258 2", phone.awaitLine("cmd 258", 5000));

        // The bar's "more" button that shows this entry is hidden by the code; its handler still opens the dialog.
        player.findViewById(R.id.clipBoardView).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView slots = (ListView) dialog.getWindow().findViewById(R.id.listView);
        // The dialog lists eight slots. Index 3 is the fourth, filled and sent as "slot+four".
        assertEquals(8, slots.getAdapter().getCount());
        View slot = slots.getAdapter().getView(3, null, slots);
        ((EditText) slot.findViewById(R.id.editText)).setText("slot four");
        slot.findViewById(R.id.clip).performClick();
        assertEquals("clip slot+four", phone.awaitLine("clip", 5000));
        // Sending a slot also closes the dialog.
        assertFalse(dialog.isShowing());
    }

    /** Job 3: a second keyboard request from the device while the keyboard is up keeps it up. */
    @Test
    public void aRepeatedKeyboardRequestKeepsTheKeyboardUp() throws Exception {
        PlayerActivity player = play(fromWindow());
        InputMethodManager imm = (InputMethodManager) player.getSystemService(Context.INPUT_METHOD_SERVICE);
        phone.send("ime 1");
        idleUntil(() -> shadowOf(imm).isSoftInputVisible());

        phone.send("ime 1");
        // idleUntil is used as a one-second wait on the wall clock, so the looper keeps running
        // while the second "ime 1" is handled.
        long end = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > end);
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    /** Job 4: a quality picked on the bar or the float panel is saved and the stream reconnects at its level. */
    @Test
    public void qualityFromBarAndFloatPanelReconnectsAtItsLevel() throws Exception {
        PlayerActivity player = play(fromWindow());

        player.findViewById(R.id.qualityLay).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The second entry is labelled video_quality3. Picking it sends imagelevel=2 and saves 1,
        // one less than the level.
        TextView second = (TextView) popup.getContentView().findViewById(R.id.quality_child2);
        assertEquals(app.getString(R.string.video_quality3), second.getText().toString());
        second.performClick();
        assertEquals("start imagelevel=2 platform=0", phone.awaitLine("start", 5000));
        assertEquals(1, SettingsPrefs.getVideoQuality(app));
        assertEquals(app.getString(R.string.video_quality3),
                ((TextView) player.findViewById(R.id.qualityText)).getText().toString());
        phone.send("busy"); // a busy network steps one level down
        // The third connection comes after the first start, the reconnect for the picked quality,
        // and the reconnect after "busy".
        idleUntil(() -> phone.getConnectionCount() == 3);
        assertEquals("start imagelevel=3 platform=0", phone.awaitLine("start", 5000));

        View panel = openFloatPanel(player);
        // The fourth entry sends imagelevel=4 and saves 3, the same level-minus-one rule as on the
        // bar.
        panel.findViewById(R.id.quality_child4).performClick();
        assertEquals("start imagelevel=4 platform=0", phone.awaitLine("start", 5000));
        assertEquals(3, SettingsPrefs.getVideoQuality(app));
        panel.findViewById(R.id.menuBack).performClick();
        panel.findViewById(R.id.menuHome).performClick();
        panel.findViewById(R.id.menuClear).performClick();
        for (String code : new String[] {"5", "6", "7"}) {
            assertEquals("cmd 257 " + code, phone.awaitLine("cmd 257", 5000));
        }
        // Quit on the float panel finishes the player.
        panel.findViewById(R.id.quit).performClick();
        assertTrue(player.isFinishing());
    }

    /** Job 5: reboot goes to the device's command URL, or for a box container to its container API. */
    @Test
    public void rebootUsesTheDeviceCommandUrlOrTheContainerApi() throws Exception {
        // Camera and microphone are granted before the intent is built. The device's cmdPort
        // points at the local server.
        PlayerActivity player = play(fromDevice(grantedDevice()));
        openFloatPanel(player).findViewById(R.id.reboot).performClick();
        confirmAndAwaitFinish(player);
        // The path "/restart" plus the separating space, with an empty body.
        assertEquals("/restart ", requests.get(0));
        player = play(fromBox());
        openFloatPanel(player).findViewById(R.id.reboot).performClick();
        confirmAndAwaitFinish(player);
        // Index 1 because the log keeps both reboots. The box posts frp_opt_params as the body to
        // the container path under frp_opt_url.
        assertEquals("/api/v1/devices/container/cmd {\"deviceId\":\"d1\",\"command\":\"restart\"}", requests.get(1));
    }

    /**
     * Accepts the confirm dialog, waits for the player to finish, and checks the success toast.
     */
    private void confirmAndAwaitFinish(PlayerActivity player) throws Exception {
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(player::isFinishing);
        assertEquals(app.getString(R.string.device_restart_succ), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Every socket points at local ports: tcp, udp and both camera ports at the phone, cmdPort at
     * the HTTP server. The token is "u#p".
     */
    private DeviceInfo device() {
        DeviceInfo d = new DeviceInfo();
        d.id = "d1";
        d.name = "Phone 1";
        d.remainTime = 3600;
        d.ip = "127.0.0.1";
        d.tcpPort = String.valueOf(phone.getPort());
        d.udpPort = d.tcpPort;
        d.cmdPort = String.valueOf(server.getAddress().getPort());
        d.streamInfo = new DeviceInfo.StreamInfo();
        d.streamInfo.token = "u#p";
        d.streamInfo.sessionKey = "s";
        d.streamInfo.cameraTcp = String.valueOf(phone.getPort());
        d.streamInfo.cameraUdp = String.valueOf(phone.getPort());
        return d;
    }

    private DeviceInfo grantedDevice() {
        shadowOf(app).grantPermissions(CAMERA_MIC);
        return device();
    }

    /** The intent DeviceDetailActivity's own start method builds. */
    private Intent fromDevice(DeviceInfo d) {
        // A throwaway caller whose started intent is read back instead of being launched.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceDetailActivity.startPlayerForGame(caller, d, false, null);
        return shadowOf(caller).getNextStartedActivity();
    }

    /** The extras NpsWindowGroupListFragment.startPlay gives for a window. */
    private Intent fromWindow() {
        Intent intent = new Intent(app, PlayerActivity.class);
        intent.putExtra("rtsp_url", "rtsp://127.0.0.1:" + phone.getPort() + "/desktop");
        intent.putExtra("tokent_user", "u");
        intent.putExtra("tokent_pass", "p");
        intent.putExtra("control_port", phone.getPort());
        return intent;
    }

    /** The extras FrpBoxChildListFragment.startPlay gives for a box container (camera off). */
    private Intent fromBox() {
        Intent intent = fromWindow();
        intent.putExtra("name", "Box 1");
        intent.putExtra("frp_opt_url", "http://127.0.0.1:" + server.getAddress().getPort());
        intent.putExtra("frp_opt_params", "{\"deviceId\":\"d1\",\"command\":\"restart\"}");
        return intent;
    }

    private PlayerActivity play(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity player = controller.get();
        phone.awaitLine("start", 5000);
        View connecting = player.findViewById(R.id.connectView);
        idleUntil(() -> connecting.getVisibility() == View.INVISIBLE);
        return player;
    }

    /** Panel mode, then a tap on the ball (Back in panel mode) opens the float panel. */
    private View openFloatPanel(PlayerActivity player) {
        player.findViewById(R.id.controlModeView2).performClick();
        player.onBackPressed();
        ShadowWindowManagerImpl wm = Shadow.extract(player.getSystemService(Context.WINDOW_SERVICE));
        // The float panel is found among the window manager's views by its menuBack child. Views
        // with no parent have been detached, so they are skipped.
        for (View v : wm.getViews()) {
            if (v.findViewById(R.id.menuBack) != null && v.getParent() != null) {
                return v;
            }
        }
        throw new AssertionError("no float panel");
    }

    private static ImeInputView findIme(ViewGroup group) {
        // Only direct children of the group are searched.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ImeInputView) {
                return (ImeInputView) group.getChildAt(i);
            }
        }
        throw new AssertionError("no input view");
    }

    /**
     * The varargs are x,y pairs, one per pointer, and an odd trailing value is ignored. Pointer
     * ids run 0 to n-1 in argument order.
     */
    private static MotionEvent touch(int action, int... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down and event times are both now. metaState, buttonState, deviceId, edgeFlags, source
        // and flags are 0, and both precisions are 1.
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // A five-second wall-clock limit. Each round idles the looper 10 ms and sleeps 10 ms of
        // real time so the phone and server threads can deliver.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // read returns 0 only for an empty buffer, so the loop ends when read returns -1 at end of
        // the request body.
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
