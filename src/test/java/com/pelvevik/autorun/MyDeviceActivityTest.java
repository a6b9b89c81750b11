package com.pelvevik.autorun;

import static com.pelvevik.autorun.DeviceTestSupport.idleFor;
import static com.pelvevik.autorun.DeviceTestSupport.nextStarted;
import static com.pelvevik.autorun.DeviceTestSupport.waitForRows;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.pelvevik.autorun.bean.DeviceTimeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** My devices by state (all, expiring, expired), page by page. */
@RunWith(RobolectricTestRunner.class)
public class MyDeviceActivityTest extends DeviceTestSupport {

    @Test
    public void tabsListTheDevicesByStateAndLoadTheNextPage() throws Exception {
        for (int i = 0; i < 11; i++) {
            backend.devices.addDevice(user, "d" + i, "Office", 30 * 86400);
        }
        backend.devices.addDevice(user, "soon", "Office", 2 * 86400);
        backend.devices.addDevice(user, "gone", "Office", 0);
        Activity center = Robolectric.buildActivity(Activity.class).setup().get();
        MyDeviceActivity.start(center);
        MyDeviceActivity screen = DeviceTestSupport.open(nextStarted());

        ListView all = waitForRows(screen, 10);
        for (int i = 0; i < 200 && all.getLastVisiblePosition() < all.getCount() - 1; i++) {
            all.scrollListBy(all.getHeight()); // to the end, where the footer asks for page 2
            idleFor(10);
        }
        all = waitForRows(screen, 13);
        assertEquals("d0", ((DeviceTimeInfo) all.getItemAtPosition(all.getHeaderViewsCount())).taskName);

        screen.findViewById(R.id.menu2).performClick();
        ListView soon = waitForRows(screen, 1);
        assertEquals("soon", ((DeviceTimeInfo) soon.getItemAtPosition(soon.getHeaderViewsCount())).taskName);

        screen.findViewById(R.id.menu3).performClick();
        ListView expired = waitForRows(screen, 1);
        DeviceTimeInfo gone = (DeviceTimeInfo) expired.getItemAtPosition(expired.getHeaderViewsCount());
        assertEquals("gone", gone.taskName);
        assertEquals(R.string.device_time_state3, gone.getTimeStateText());
    }
}
