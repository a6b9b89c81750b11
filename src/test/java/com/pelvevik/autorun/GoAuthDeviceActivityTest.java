/*
 * Exercises device sharing with the DeviceTestSupport helpers and its backend and user fields.
 * Before each test, openShare adds a second account and a device for the logged-in user, opens
 * that device's detail, taps its share function and opens the share screen from the intent the
 * detail started. sendShare completes a share by hand: it passes the share screen's result back to
 * the detail, then opens the screen the detail starts in reply. Assertions compare the screens
 * with the device fields the server changes: authUser, authEnd and authCode.
 */
package com.pelvevik.autorun;

import static com.pelvevik.autorun.DeviceTestSupport.clickFunction;
import static com.pelvevik.autorun.DeviceTestSupport.login;
import static com.pelvevik.autorun.DeviceTestSupport.nextStarted;
import static com.pelvevik.autorun.DeviceTestSupport.openDetail;
import static com.pelvevik.autorun.DeviceTestSupport.waitFor;
import static com.pelvevik.autorun.DeviceTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvevik.autorun.config.HttpHelper;

import backend.DeviceApi;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Sharing a device: to an account or by a code, showing and cancelling the share, taking one by code. */
@RunWith(RobolectricTestRunner.class)
public class GoAuthDeviceActivityTest extends DeviceTestSupport {
    private DeviceApi.Device device;
    private DeviceDetailActivity detail;
    private Intent shareIntent;
    private GoAuthDeviceActivity share;

    @Before
    public void openShare() throws Exception {
        backend.accounts.addUser("13900000002", "123456");
        device = backend.devices.addDevice(user, "Phone A", "Office", 86400);
        detail = openDetail(device.id);
        clickFunction(detail, R.string.device_auth);
        // Kept because receiveResult later needs the exact intent the detail started for a result.
        shareIntent = nextStarted();
        share = DeviceTestSupport.open(shareIntent);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Agrees, sends the share and hands its result back to the detail, which shows the share. */
    private CancelDeviceAuthActivity sendShare() throws Exception {
        // Ticks the agreement, then sends. Finishing follows the server's answer, so it is polled
        // rather than asserted at once.
        share.findViewById(R.id.agreeView1).performClick();
        share.findViewById(R.id.goAuthView).performClick();
        waitFor(() -> share.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(share).getResultCode());
        // Robolectric does not route a finished activity's result to its caller, so it is
        // delivered by hand with the original intent and the share's result intent.
        Shadows.shadowOf(detail).receiveResult(shareIntent, Activity.RESULT_OK, Shadows.shadowOf(share).getResultIntent());
        final CancelDeviceAuthActivity shown = DeviceTestSupport.open(nextStarted());
        // The end time is filled only after the shown screen loads the share, so an empty view
        // means it is not ready yet.
        waitFor(() -> !text(shown, R.id.endTimeView).isEmpty());
        return shown;
    }

    @Test
    public void sharedToAnAccountThenCancelled() throws Exception {
        assertEquals("23", text(share, R.id.numView)); // whole hours left
        ((EditText) share.findViewById(R.id.editText)).setText("13900000002");
        ((EditText) share.findViewById(R.id.numView)).setText("5");
        // An account is typed into editText and a count of hours into numView before sending, so
        // the share goes to that account.
        final CancelDeviceAuthActivity shown = sendShare();

        assertEquals("13900000002", device.authUser);
        assertEquals("13900000002", text(shown, R.id.userView));
        // The end time is shown exactly as the server stores authEnd, with no formatting.
        assertEquals(String.valueOf(device.authEnd), text(shown, R.id.endTimeView));

        // Cancelling reports through a toast and RESULT_OK, and the server's device then has no
        // authUser.
        shown.findViewById(R.id.cancelAuthView).performClick();
        waitForToast(shown.getString(R.string.cancel_auth_succ));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(shown).getResultCode());
        assertNull(device.authUser);
    }

    @Test
    public void aShareCodeIsTakenByAnotherAccount() throws Exception {
        // functionLay2 switches the share to the code form, so the shown screen displays a code
        // that must equal the device's authCode.
        share.findViewById(R.id.functionLay2).performClick();
        CancelDeviceAuthActivity shown = sendShare();
        String code = text(shown, R.id.codeView);
        assertEquals(device.authCode, code);
        assertEquals(shown.getString(R.string.auth_code_state1), text(shown, R.id.stateView));

        // Logging in as the second account changes the current user before the receive screen
        // opens, so the code is redeemed by that account.
        login("13900000002");
        Activity center = Robolectric.buildActivity(Activity.class).setup().get();
        ReceiveAuthDeviceActivity.start(center); // as the account tab's share row does
        ReceiveAuthDeviceActivity receive = DeviceTestSupport.open(nextStarted());
        ((EditText) receive.findViewById(R.id.editText)).setText(code);
        receive.findViewById(R.id.agreeView1).performClick();
        receive.findViewById(R.id.receiveView).performClick();
        waitForToast(receive.getString(R.string.auth_succ));
        assertEquals("13900000002", device.authUser);
        // The second account's user info now contains the device id as a quoted JSON string.
        assertTrue(HttpHelper.getUserInfo().contains("\"" + device.id + "\""));
    }

    @Test
    public void theHelpAndTheAgreementOpenAndClose() throws Exception {
        // head_right_image opens the help screen and closeView finishes it; agreeView3 opens the
        // agreement screen and its button finishes it.
        share.findViewById(R.id.head_right_image).performClick();
        DeviceAuthHelpActivity help = DeviceTestSupport.open(nextStarted());
        help.findViewById(R.id.closeView).performClick();
        assertTrue(help.isFinishing());

        share.findViewById(R.id.agreeView3).performClick();
        DeviceAuthAgreementActivity agreement = DeviceTestSupport.open(nextStarted());
        agreement.findViewById(R.id.button).performClick();
        assertTrue(agreement.isFinishing());
    }
}
