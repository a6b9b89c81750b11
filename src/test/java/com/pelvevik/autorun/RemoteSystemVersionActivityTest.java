/*
 * Checks the remote firmware screen reached from a device's detail: it shows the current version,
 * lists the newer versions and upgrades to the chosen one. The device is added on the backend for
 * the logged-in user that DeviceTestSupport provides, and the upgrade is checked on that device.
 */
package com.pelvevik.autorun;

import static com.pelvevik.autorun.DeviceTestSupport.clickFunction;
import static com.pelvevik.autorun.DeviceTestSupport.nextStarted;
import static com.pelvevik.autorun.DeviceTestSupport.openDetail;
import static com.pelvevik.autorun.DeviceTestSupport.waitFor;
import static com.pelvevik.autorun.DeviceTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.DeviceApi;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A device's firmware: the current version, the newer ones, and moving to one of them. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSystemVersionActivityTest extends DeviceTestSupport {

    @Test
    public void listsTheNewerFirmwareAndUpgradesToOne() throws Exception {
        DeviceApi.Device d = backend.devices.addDevice(user, "Phone A", "Office", 86400);
        DeviceDetailActivity detail = openDetail(d.id);

        clickFunction(detail, R.string.remote_system_version);
        final RemoteSystemVersionActivity screen = DeviceTestSupport.open(nextStarted());
        final ListView list = (ListView) screen.findViewById(R.id.listView);
        // The adapter is set only once the version list has come back from the backend.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(String.format(screen.getString(R.string.system_current_version_code), "8.1"),
                ((TextView) screen.findViewById(R.id.tvCurVersion)).getText().toString());
        // Header rows are left out of the count, so this is the one newer version.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount()); // 9.0

        // The row at the header count is the first data row.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.findViewById(R.id.tvAction).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.findViewById(R.id.dlg_confirm).performClick();
        waitForToast(screen.getString(R.string.modify_device_remote_system_version_succ1));
        assertTrue(screen.isFinishing());
        // The upgrade is checked on the backend's device, not only on the screen.
        assertEquals("9.0", d.firmware);
    }
}
