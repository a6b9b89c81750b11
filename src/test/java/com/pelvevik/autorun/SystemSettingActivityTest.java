/*
 * Drives the settings screen against a local BackendServer for one logged-in user. It flips each
 * local switch, checks that the static SystemSettingActivity readers report the new values, and
 * opens a fresh settings screen to confirm it shows them again. Turning the push switch off must
 * be written to the server's account record. Setup starts the backend and adds the user before
 * each test, and teardown closes the screens before stopping the backend.
 */
package com.pelvevik.autorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings: the local switches are saved and read back; the push switch is saved on the server. */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingActivityTest {
    private static final String PHONE = "13800000001";

    private final Screens screens = new Screens();
    private final Context app = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer();
        backend.start();
        backend.accounts.addUser(PHONE, "123456");
    }

    @After
    public void stop() {
        screens.close();
        backend.stop();
    }

    @Test
    public void switchesAreSavedAndReadBackAndPushGoesToTheServer() throws Exception {
        MainActivity main = screens.loggedIn(PHONE, "123456", 3);
        main.findViewById(R.id.settingLay).performClick();
        SystemSettingActivity settings = screens.next(SystemSettingActivity.class);
        // Defaults before any click: shots are not limited to Wi-Fi, and hardware decoding is on.
        assertFalse(SystemSettingActivity.isShotOnlyInWifi(app));
        assertTrue(SystemSettingActivity.isHardDecodeEnabled(app));

        // One click on each switch inverts its saved state.
        int[] switches = {R.id.shotSwitchView, R.id.decodeSwitchView, R.id.softInputSwitchView, R.id.connectSwitchView,
                R.id.cameraSwitchView};
        for (int id : switches) {
            Screens.click(settings, id);
        }
        // what the player and device screens read
        assertTrue(SystemSettingActivity.isShotOnlyInWifi(app));
        assertFalse(SystemSettingActivity.isHardDecodeEnabled(app));
        assertTrue(SystemSettingActivity.isSoftInputEnabled(app));
        // Clicking the connect switch turns the not-on-Wi-Fi tip off.
        assertFalse(SystemSettingActivity.isNotWifiTipEnabled(app));
        assertFalse(SystemSettingActivity.isCameraEnabled(app));
        // a new settings screen shows the saved states (the connect switch is selected when its dialog is off)
        SystemSettingActivity again = screens.start(SystemSettingActivity.class, new Intent());
        for (int id : switches) {
            // Decode and camera show unselected, matching their readers. Connect shows selected
            // while its reader returns false, because selection means the dialog is off.
            assertEquals(id == R.id.decodeSwitchView || id == R.id.cameraSwitchView ? false : true,
                    again.findViewById(id).isSelected());
        }
        // With hardware decoding off, the label below the switch reads the soft-decode string.
        assertEquals(again.getString(R.string.soft_decode), Screens.text(again, R.id.decodeType));

        // Push starts selected, taken from the server's account.
        assertTrue(settings.findViewById(R.id.msgPushSwitchView).isSelected());
        Screens.click(settings, R.id.msgPushSwitchView);
        screens.waitForToast(settings.getString(R.string.close_msg_push));
        assertFalse(settings.findViewById(R.id.msgPushSwitchView).isSelected());
        // The server stores push-off as "2" on the account.
        assertEquals("2", backend.accounts.byAccount(PHONE).pushMsg);
    }
}
