/*
 * Tests the activation code screen, opened as the account tab would open it, by calling
 * DeviceExchangeActivity.start on a bare activity and starting the recorded intent. Each test
 * types codes into the text box, taps activate, and waits for the toast or the failure dialog. It
 * then counts the user's devices on the backend.
 */
package com.pelvevik.autorun;

import static com.pelvevik.autorun.DeviceTestSupport.nextStarted;
import static com.pelvevik.autorun.DeviceTestSupport.waitFor;
import static com.pelvevik.autorun.DeviceTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;



import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Activation codes, one a line: one code, or several with the failed ones listed. */
@RunWith(RobolectricTestRunner.class)
public class DeviceExchangeActivityTest extends DeviceTestSupport {
    /**
     * Set before each test; every test works on this one screen.
     */
    private DeviceExchangeActivity screen;

    @Before
    public void openScreen() throws Exception {
        // A plain activity serves as the launcher; nextStarted then reads the intent it started.
        Activity center = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceExchangeActivity.start(center); // as the "exchange" row of the account tab does
        screen = DeviceTestSupport.open(nextStarted());
    }

    /**
     * Replaces the whole text box, so codes are given one a line in a single string.
     */
    private void activate(String codes) {
        ((EditText) screen.findViewById(R.id.codeEditText)).setText(codes);
        screen.findViewById(R.id.jihuo).performClick();
    }

    @Test
    public void oneCodeGivesADevice() throws Exception {
        backend.devices.addActivationCode("A1B2", 7 * 86400);
        activate("A1B2");
        waitForToast(screen.getString(R.string.exchange_succ));
        assertTrue(screen.isFinishing());
        assertEquals(1, backend.devices.devices(user).size());
        // Seven days were granted; more than six allows for the seconds that pass during the test.
        assertTrue(backend.devices.devices(user).get(0).remainSeconds() > 6 * 86400);
    }

    @Test
    public void severalCodesListTheOnesThatFailedTwoALine() throws Exception {
        backend.devices.addActivationCode("OK1", 86400);
        backend.devices.addActivationCode("OK2", 86400);
        // The counter reads 0 before any text is typed.
        assertEquals(screen.getString(R.string.tiao1, 0), ((TextView) screen.findViewById(R.id.numView)).getText().toString());
        // Six lines, counting the blank one and " BAD3 " with its spaces, which the counter shows
        // as 6; two codes are valid and three are not.
        activate("OK1\nBAD1\n\nOK2\nBAD2\n BAD3 ");
        assertEquals(screen.getString(R.string.tiao1, 6), ((TextView) screen.findViewById(R.id.numView)).getText().toString());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.messageView) != null);
        TextView failed = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.messageView);
        // Failed codes come back trimmed, each followed by three spaces, two a line with a newline
        // after the second.
        assertEquals("BAD1   BAD2   \nBAD3   ", failed.getText().toString());
        // Each of the two valid codes gave one device.
        assertEquals(2, backend.devices.devices(user).size());
    }

    @Test
    public void anUnknownCodeShowsTheServersReason() throws Exception {
        activate("NOPE");
        // The toast carries the server's reason word for word.
        waitForToast("invalid activation code");
        assertEquals(0, backend.devices.devices(user).size());
    }
}
