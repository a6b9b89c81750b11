/*
 * Adds time to one device with a time code: the exchange screen is opened from the detail's grid,
 * the code is typed and activated, and the screen must close with RESULT_OK. The OK result is then
 * handed back to the detail, which must show the new remaining time.
 */
package com.pelvevik.autorun;

import static com.pelvevik.autorun.DeviceTestSupport.clickFunction;
import static com.pelvevik.autorun.DeviceTestSupport.nextStarted;
import static com.pelvevik.autorun.DeviceTestSupport.openDetail;
import static com.pelvevik.autorun.DeviceTestSupport.waitFor;
import static com.pelvevik.autorun.DeviceTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import backend.DeviceApi;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A time code for one device, from the detail screen's function grid. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTimeExchangeActivityTest extends DeviceTestSupport {

    @Test
    public void aTimeCodeAddsTimeToTheDeviceAndTheDetailShowsIt() throws Exception {
        // One hour left before the code.
        DeviceApi.Device d = backend.devices.addDevice(user, "Phone A", "Office", 3600);
        // A code worth two days of time.
        backend.devices.addTimeCode("T-30", 2 * 86400);
        final DeviceDetailActivity detail = openDetail(d.id);

        clickFunction(detail, R.string.device_detail_code_exchange_time);
        Intent intent = nextStarted();
        // Started intents are only recorded, so the test opens the exchange screen itself.
        DeviceTimeExchangeActivity screen = DeviceTestSupport.open(intent);
        ((EditText) screen.findViewById(R.id.codeEditText)).setText("T-30");
        screen.findViewById(R.id.jihuo).performClick();
        waitForToast(screen.getString(R.string.exchange_succ));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        // The backend's device must now have more than two days left.
        assertTrue(d.remainSeconds() > 2 * 86400);

        // Returns the OK result to the detail by hand, since it was not started from it through
        // the framework; the detail must then reload.
        Shadows.shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, null);
        final String twoDays = String.format(detail.getString(R.string.html_text_prefix), "2天0小时");
        waitFor(() -> twoDays.equals(((TextView) detail.findViewById(R.id.remainTimeView1)).getText().toString()));
    }
}
