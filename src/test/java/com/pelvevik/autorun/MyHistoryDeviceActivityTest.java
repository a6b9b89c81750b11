/*
 * Opens MyHistoryDeviceActivity through the head_history entry of MyDeviceActivity, with twelve
 * history records for the user, and checks the first page of 10. Robolectric does not scroll the
 * list here, so after selecting row 9 the test calls the list's own scroll listener with
 * SCROLL_STATE_IDLE, which is what makes the screen ask for page two. One test lets that page
 * load. The other routes the history API to a failure and checks that the shown page stays as it
 * was.
 */
package com.pelvevik.autorun;

import static com.pelvevik.autorun.DeviceTestSupport.idleFor;
import static com.pelvevik.autorun.DeviceTestSupport.nextStarted;
import static com.pelvevik.autorun.DeviceTestSupport.open;
import static com.pelvevik.autorun.DeviceTestSupport.waitFor;
import static com.pelvevik.autorun.DeviceTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.pelvevik.autorun.bean.HistoryInfo;
import com.pelvevik.autorun.config.AppConstants;

import backend.BackendServer;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The history of the user's devices, opened from my devices, page by page. */
@RunWith(RobolectricTestRunner.class)
public class MyHistoryDeviceActivityTest extends DeviceTestSupport {

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Record i starts later as i grows and ends 3600 after its start, so "h12" is the newest
        // record and "h1" the oldest.
        for (int i = 1; i <= 12; i++) {
            backend.devices.addHistory(user, "h" + i, 1600000000L + i * 86400, 1600000000L + i * 86400 + 3600);
        }
        MyDeviceActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
        MyDeviceActivity myDevices = open(nextStarted());
        myDevices.findViewById(R.id.head_history).performClick(); // the history entry of my devices
        final MyHistoryDeviceActivity screen = open(nextStarted());
        final ListView list = (ListView) screen.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 10);
        // Newest first: item 0 is "h12", so page one holds "h12" down to "h3".
        assertEquals("h12", ((HistoryInfo) list.getAdapter().getItem(0)).id);

        list.setSelection(9);
        idleFor(10);
        // The listener registered on the list is fetched through its shadow and called directly,
        // since nothing else reports the scroll coming to rest.
        Shadows.shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter().getCount() == 12);
        // After the append, index 11 is the oldest record "h1" and index 2 is still "h10", so page
        // two was added after page one without reordering it.
        assertEquals("h1", ((HistoryInfo) list.getAdapter().getItem(11)).id);
        assertEquals("h10", ((HistoryInfo) list.getAdapter().getItem(2)).id);
    }

    @Test
    public void aFailedNextPageKeepsTheListAndOnlyToasts() throws Exception {
        for (int i = 1; i <= 12; i++) {
            backend.devices.addHistory(user, "h" + i, 1600000000L + i * 86400, 1600000000L + i * 86400 + 3600);
        }
        MyDeviceActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
        MyDeviceActivity myDevices = open(nextStarted());
        myDevices.findViewById(R.id.head_history).performClick();
        final MyHistoryDeviceActivity screen = open(nextStarted());
        final ListView list = (ListView) screen.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 10);

        // From here every history call answers with error code "500"; the page already shown stays
        // on screen.
        backend.route(AppConstants.USER_TERM_HISTORY_API, true, call -> BackendServer.fail("500", null));
        list.setSelection(9);
        idleFor(10);
        Shadows.shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitForToast(screen.getString(R.string.load_data_fail));
        // After the failed page the list stays visible, the shared load view stays INVISIBLE
        // rather than turning into a full-screen state, and all 10 rows remain.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.common_loadview).getVisibility());
        assertEquals(10, list.getAdapter().getCount());
    }
}
