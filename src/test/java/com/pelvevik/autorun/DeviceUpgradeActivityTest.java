/*
 * Opens the upgrade screen from the detail's grid for a device with 30 days left. It checks the
 * higher types offered, the first type's name and the price gap shown, then taps pay. The test
 * waits for the backend to log the device order request.
 */
package com.pelvevik.autorun;

import static com.pelvevik.autorun.DeviceTestSupport.clickFunction;
import static com.pelvevik.autorun.DeviceTestSupport.nextStarted;
import static com.pelvevik.autorun.DeviceTestSupport.openDetail;
import static com.pelvevik.autorun.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import backend.DeviceApi;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Upgrading a device to a higher type, then paying for it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUpgradeActivityTest extends DeviceTestSupport {

    @Test
    public void showsTheHigherTypesWithTheirPriceAndPaysForOne() throws Exception {
        DeviceApi.Device d = backend.devices.addDevice(user, "Phone A", "Office", 30 * 86400);
        DeviceDetailActivity detail = openDetail(d.id);

        clickFunction(detail, R.string.upgrade_device_type);
        final DeviceUpgradeActivity screen = DeviceTestSupport.open(nextStarted());
        final ViewPager types = (ViewPager) screen.findViewById(R.id.viewPager);
        // The types load in the background, so the pager has no adapter at first.
        waitFor(() -> types.getAdapter() != null);
        assertEquals(2, types.getAdapter().getCount()); // Pro and Max above Standard
        assertEquals(String.format(screen.getString(R.string.device_upgrade_to), "Pro"), text(screen, R.id.deviceUpgradeTo));
        // A price gap of 20 is expected for moving from the device's type to Pro.
        assertEquals(String.format(screen.getString(R.string.device_upgrade_gap_money), "20"), text(screen, R.id.realPayView));

        screen.findViewById(R.id.pay_now).performClick();
        // Paying only has to send the order request; what follows it is not checked.
        waitFor(() -> backend.requests().contains("pay/device_order.php"));
    }

    /**
     * Reads a view of this screen as text; fails if the id is not a TextView.
     */
    private static String text(DeviceUpgradeActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
