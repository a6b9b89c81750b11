/*
 * Covers the two renew paths out of MyDeviceActivity. Devices are added to the backend first, then
 * myDevices starts the screen from PayTests.host and waits for its rows. Each test follows the
 * next activity Screens hands back and checks the device ids passed to it and the package rows it
 * loads. The @After method closes the screens through Screens.
 */
package com.pelvevik.autorun;

import static com.pelvevik.autorun.DeviceTestSupport.waitForRows;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import backend.DeviceApi;

import com.pelvevik.autorun.bean.DeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Renewing from my devices: a row's renew button, and the head's one-key recharge. */
@RunWith(RobolectricTestRunner.class)
public class MyDeviceRenewTest extends DeviceTestSupport {
    private final Screens screens = new Screens();

    @After
    public void closeScreens() {
        screens.close();
    }

    /**
     * rows is the number of devices the test added. Devices must therefore be added before this
     * call, because the wait counts the rows the screen loads on opening.
     */
    private MyDeviceActivity myDevices(int rows) throws Exception {
        MyDeviceActivity.start(PayTests.host());
        MyDeviceActivity screen = screens.next(MyDeviceActivity.class);
        waitForRows(screen, rows);
        return screen;
    }

    @Test
    public void aRowsRenewButtonOpensTheRenewScreenWithTheDevicesPackages() throws Exception {
        DeviceApi.Device device = backend.devices.addDevice(user, "d0", "Office", 86400);
        ListView list = waitForRows(myDevices(1), 1);
        // Builds the first data row's view straight from the adapter, past the header views, and
        // clicks its payView, the row's renew button.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.payView).performClick();

        PaymentActivity renew = screens.next(PaymentActivity.class);
        // The device id travels in EXTRA_DEVICE_ID_LIST as a one-element list.
        assertEquals(Arrays.asList(device.id),
                renew.getIntent().getStringArrayListExtra(BasePaymentActivity.EXTRA_DEVICE_ID_LIST));
        // the regular devices' packages (type "11"): month, week, quarter
        assertEquals(3, PayTests.waitForRows(screens, renew, R.id.listView, 2).getAdapter().getCount());
    }

    @Test
    public void oneKeyRechargeRenewsTheListedDevicesOfTheFirstOnesType() throws Exception {
        DeviceApi.Device a = backend.devices.addDevice(user, "a", "Office", 86400);
        // "b" gets devType "2" while "a" and "c" keep the default type. The head button's one-key
        // recharge is expected to pick "a" then "c" in list order and skip "b", even though "c"
        // has no time left.
        backend.devices.addDevice(user, "b", "Office", 86400).devType = "2";
        DeviceApi.Device c = backend.devices.addDevice(user, "c", "Office", 0);
        MyDeviceActivity screen = myDevices(3);
        Screens.click(screen, R.id.head_button);

        OneKeyPaySelectDevicePackageActivity select = screens.next(OneKeyPaySelectDevicePackageActivity.class);
        List<String> ids = new ArrayList<String>();
        for (DeviceInfo d : select.selectedDevices) {
            ids.add(d.id);
        }
        assertEquals(Arrays.asList(a.id, c.id), ids);
        // Position 2 waits for more than two rows; the select screen shows three packages.
        assertEquals(3, PayTests.waitForRows(screens, select, R.id.listView, 2).getAdapter().getCount());
    }
}
