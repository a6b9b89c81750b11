/*
 * Buys days for one device with score: the user gets 300 points, opens the device's detail, picks
 * score exchange from the grid, chooses the second exchange option and confirms. The test then
 * checks that the device gained 3 days and the score fell to 0.
 */
package com.pelvevik.autorun;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import backend.DeviceApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Score for days of one device, from the detail screen's function grid. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScoreExchangeTest extends DeviceTestSupport {

    @Test
    public void scoreBuysDaysForTheDevice() throws Exception {
        DeviceApi.Device d = backend.devices.addDevice(user, "Phone A", "Office", 3600);
        backend.money.addScore(user, 300, "sign in");
        DeviceDetailActivity detail = openDetail(d.id);

        clickFunction(detail, R.string.score_exchange);
        final ScoreExchangeActivity exchange = open(nextStarted());
        // One-element array, so the lambda can hold on to the grid it looks up.
        final AdapterView<?>[] grid = new AdapterView<?>[1];
        // Waits for the options to load (more than one) and for the shown score to reach 300,
        // since both arrive from requests.
        waitFor(() -> (grid[0] = (AdapterView<?>) exchange.findViewById(R.id.gridview)).getAdapter() != null
                && grid[0].getAdapter().getCount() > 1
                && "300".equals(Screens.text(exchange, R.id.scoreView)));
        // Option at position 1 is taken as three days; its view is built from the adapter and
        // clicked.
        View threeDays = ((ListAdapter) grid[0].getAdapter()).getView(1, null, grid[0]);
        threeDays.performClick();
        confirmLatestDialog();
        waitFor(exchange::isFinishing);

        assertEquals(exchange.getString(R.string.exchange_succ), ShadowToast.getTextOfLatestToast());
        assertEquals(3, backend.money.deviceDays(d.id));
        // 300 points for 3 days leave 0.
        assertEquals(0, user.score);
    }
}
