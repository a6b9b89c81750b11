/*
 * Runs one cloud device's games list end to end against the backend that DeviceTestSupport
 * provides. A game with a file offers a download to the server, while one with tryPlay "0" offers
 * only a local download. Clicking the server download sends an install task. A TaskSevice, started
 * by hand, then polls that task and toasts its result once.
 */
package com.pelvevik.autorun.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.DeviceTestSupport;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.frp.FragmentHostActivity;
import com.pelvevik.autorun.server.task.TaskInfoStore;
import com.pelvevik.autorun.server.task.TaskSevice;

import backend.DeviceApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** A device's games: a game that may run on the cloud device is installed there, and the result is shown. */
@RunWith(RobolectricTestRunner.class)
public class GameFragmentTest extends DeviceTestSupport {

    @Test
    public void aServerDownloadInstallsTheGameOnTheDeviceAndItsResultIsShown() throws Exception {
        DeviceApi.Device d = backend.devices.addDevice(user, "Phone A", "Office", 86400);
        backend.games.addFile("snake.apk", "snake\n");
        backend.games.addGame("12", "Snake", "snake").file = "snake.apk";
        // With tryPlay set to "0", this row offers only the local download.
        backend.games.addGame("13", "Chess", "chess").tryPlay = "0";
        DeviceDetailActivity detail = openDetail(d.id);

        clickFunction(detail, R.string.device_function_games);
        FragmentHostActivity games = open(nextStarted());
        // Waits until both games have loaded from the server.
        ListView list = waitForRows(games, 2);
        // getView with no recycled view builds a fresh row for position 1.
        View chess = list.getAdapter().getView(1, null, list);
        assertEquals(games.getString(R.string.download_to_local), ((TextView) chess.findViewById(R.id.downloadView)).getText());
        View snake = list.getAdapter().getView(0, null, list);
        assertEquals(games.getString(R.string.download_to_server2), ((TextView) snake.findViewById(R.id.downloadView)).getText());
        snake.findViewById(R.id.downloadView).performClick();
        waitForToast(games.getString(R.string.install_task_sent, "Snake"));

        // the task service, which the main screen starts, polls the task and shows its result once
        ServiceController<TaskSevice> service = Robolectric.buildService(TaskSevice.class).create().startCommand(0, 1);
        try {
            waitForToast("Snake已开始安装");
            // After its toast, no task is left waiting to be shown.
            assertTrue(TaskInfoStore.getNoShowTasks(RuntimeEnvironment.getApplication()).isEmpty());
        } finally {
            // Destroyed in finally so the polling service stops even when an assertion fails.
            service.destroy();
        }
    }
}
