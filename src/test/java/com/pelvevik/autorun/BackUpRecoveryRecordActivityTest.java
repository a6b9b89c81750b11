/*
 * Checks that BackUpRecoveryRecordActivity, reached from the backups screen's head button, lists
 * every seeded restore record and filters them by tab. Three records are seeded with state strings
 * "0", "1" and "2". The all tab shows them with the last added first, and the state labels show
 * that "2" reads as failed and "1" as running. The tabs for running and done each show only the
 * one matching record.
 */
package com.pelvevik.autorun;

import static com.pelvevik.autorun.DeviceTestSupport.nextStarted;
import static com.pelvevik.autorun.DeviceTestSupport.waitForRows;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.DeviceApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The restore records, all of them and by state, from the backup screen's head button. */
@RunWith(RobolectricTestRunner.class)
public class BackUpRecoveryRecordActivityTest extends DeviceTestSupport {

    /**
     * Adds the header count, so i counts data rows only; returns the text of the given TextView in
     * that row.
     */
    private static String rowText(ListView list, int i, int id) {
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheRecordsAndEachTabItsState() throws Exception {
        DeviceApi.Device d = backend.devices.addDevice(user, "Phone A", "Office", 86400);
        backend.devices.addRestore(user, d, "monday", "0");
        backend.devices.addRestore(user, d, "tuesday", "1");
        backend.devices.addRestore(user, d, "wednesday", "2");
        // The backups screen is built directly rather than through a device's detail screen; only
        // its head button is used.
        BackUpDeviceSystemActivity backups = Robolectric.buildActivity(BackUpDeviceSystemActivity.class).setup().get();
        backups.findViewById(R.id.head_button).performClick();
        // Builds the activity that the head button's Intent started.
        BackUpRecoveryRecordActivity screen = DeviceTestSupport.open(nextStarted());

        ListView all = waitForRows(screen, 3);
        // "wednesday" was added last and shows first, with the failed label for state "2" and the
        // device's name.
        assertEquals("wednesday", rowText(all, 0, R.id.nameView));
        assertEquals(screen.getString(R.string.backup_record_state_failed), rowText(all, 0, R.id.stateView));
        assertEquals("Phone A", rowText(all, 0, R.id.deviceName));

        screen.findViewById(R.id.menu4).performClick(); // running
        // The running tab leaves only the record seeded with state "1".
        ListView running = waitForRows(screen, 1);
        assertEquals("tuesday", rowText(running, 0, R.id.nameView));
        assertEquals(screen.getString(R.string.backup_record_state_running), rowText(running, 0, R.id.stateView));

        screen.findViewById(R.id.menu2).performClick(); // done
        ListView done = waitForRows(screen, 1);
        // The done tab leaves only the record seeded with state "0".
        assertEquals("monday", rowText(done, 0, R.id.nameView));
    }
}
