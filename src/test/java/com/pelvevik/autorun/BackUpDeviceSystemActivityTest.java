/*
 * Drives BackUpDeviceSystemActivity, opened from a device's detail screen, against the backend's
 * device API. Backups are created through the add dialog, and each row's state label is followed
 * as the screen polls the task. openBackups must run first: it sets the device, screen and list
 * fields the helpers read. row() reads list rows through the adapter after the header rows, and
 * waitForState blocks until a row exists with the given label. idleFor moves the clock past the 30
 * s polling interval, so a task's outcome on the server reaches the list.
 */
package com.pelvevik.autorun;

import static com.pelvevik.autorun.DeviceTestSupport.clickFunction;
import static com.pelvevik.autorun.DeviceTestSupport.confirmLatestDialog;
import static com.pelvevik.autorun.DeviceTestSupport.idleFor;
import static com.pelvevik.autorun.DeviceTestSupport.nextStarted;
import static com.pelvevik.autorun.DeviceTestSupport.openDetail;
import static com.pelvevik.autorun.DeviceTestSupport.waitFor;
import static com.pelvevik.autorun.DeviceTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.DeviceApi;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A device's system backups: back up, the task state polled, restore, back up again, rename, delete. */
@RunWith(RobolectricTestRunner.class)
public class BackUpDeviceSystemActivityTest extends DeviceTestSupport {
    private DeviceApi.Device device;
    private BackUpDeviceSystemActivity screen;
    private ListView list;

    /**
     * The device state is set after the detail screen has opened and before the backup function is
     * clicked. The second test's comment shows that state 0 makes the backup fail.
     */
    private void openBackups(int deviceState) throws Exception {
        device = backend.devices.addDevice(user, "Phone A", "Office", 86400);
        DeviceDetailActivity detail = openDetail(device.id);
        device.state = deviceState;
        clickFunction(detail, R.string.backup_system);
        screen = DeviceTestSupport.open(nextStarted());
        list = (ListView) screen.findViewById(R.id.listView);
        // the first load must be done: the screen drops a reload asked for while one runs
        waitFor(() -> list.getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.common_loadview).getVisibility() != View.VISIBLE);
    }

    /** The backup row at index i, as the list shows it. */
    private View row(int i) {
        // Skips the header rows, so with one header row(0) is adapter position 1. A null
        // convertView makes the adapter build a fresh view each call, so every read reflects the
        // current data.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    private String state(int i) {
        TextView label = (TextView) row(i).findViewById(R.id.tv_backup_create_state);
        // A hidden label reads as "", which is how a finished backup shows: the first test expects
        // "" once it is ready.
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "";
    }

    /** Types text into the input of the dialog shown now and confirms it. */
    private static void enterInLatestDialog(String text) {
        // The add and rename dialogs each hold one text field, found as the first EditText in
        // their view tree.
        EditText input = findInput(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        input.setText(text);
        confirmLatestDialog();
    }

    /**
     * Depth-first search in child order that returns the first EditText it meets, or null if the
     * tree has none.
     */
    private static EditText findInput(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = findInput(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void waitForState(final int i, final int stringId) throws Exception {
        // The count check comes first, so row(i) is only built once the adapter has that many rows
        // past the headers.
        waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + i && screen.getString(stringId).equals(state(i)));
    }

    @Test
    public void aBackupIsPolledUntilReadyAndThenRestored() throws Exception {
        openBackups(1);
        // Opens the name dialog for a new backup of the online device; the new row shows as being
        // created until the next poll.
        screen.findViewById(R.id.ll_add_backup).performClick();
        enterInLatestDialog("before update");
        waitForState(0, R.string.creating);
        assertEquals("before update", ((TextView) row(0).findViewById(R.id.tv_name)).getText().toString());

        idleFor(30000); // the task state is asked for every 30 s while a backup is being made
        // The restore button becomes visible once the poll has found the backup ready.
        waitFor(() -> row(0).findViewById(R.id.tv_use).getVisibility() == View.VISIBLE);
        assertEquals("", state(0));

        row(0).findViewById(R.id.tv_use).performClick();
        confirmLatestDialog();
        waitForToast(screen.getString(R.string.use_device_backup_succ));
        // The restore the server recorded targets the device the backup belongs to.
        assertEquals(device.id, backend.devices.restores().get(0).tid);
    }

    @Test
    public void aFailedBackupIsMadeAgainRenamedAndDeleted() throws Exception {
        openBackups(0); // an offline device: its backup fails
        screen.findViewById(R.id.ll_add_backup).performClick();
        enterInLatestDialog("nightly");
        waitForState(0, R.string.creating);
        idleFor(30000);
        waitForState(0, R.string.create_fail);

        // The device is brought back online before the retry, so the remade backup succeeds on the
        // next poll.
        device.state = 1;
        row(0).findViewById(R.id.tv_recreate).performClick();
        waitForToast(screen.getString(R.string.recreate_device_backup_succ));
        waitForState(0, R.string.creating);
        idleFor(30000);
        // The rename button appears only once the backup is ready.
        waitFor(() -> row(0).findViewById(R.id.tv_edit).getVisibility() == View.VISIBLE);

        row(0).findViewById(R.id.tv_edit).performClick();
        enterInLatestDialog("weekly");
        waitForToast(screen.getString(R.string.modify_succ));
        // The rename is stored on the server as the backup's nfsName.
        assertEquals("weekly", backend.devices.backups().get(0).nfsName);

        row(0).findViewById(R.id.tv_delete).performClick();
        confirmLatestDialog();
        // The server drops the backup before the screen reports anything.
        waitFor(() -> backend.devices.backups().isEmpty());
        final String deleted = screen.getString(R.string.delete_device_backup_succ);
        waitFor(() -> { // the delete is reported 10 s later
            idleFor(1000);
            return deleted.equals(ShadowToast.getTextOfLatestToast());
        });
    }
}
