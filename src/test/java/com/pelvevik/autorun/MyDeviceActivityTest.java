/*
 * Drives MyDeviceActivity against the test's BackendServer, using the backend and user fields it
 * inherits. Each test adds devices for the user, starts the screen from a plain host activity,
 * takes it with nextStarted, and waits on the rows it loads. The first test walks the three state
 * tabs and the paging footer. The second holds back the first page's answer with a latch, raises a
 * pull-to-refresh meanwhile, and checks that the rows are not listed twice.
 */
package com.pelvevik.autorun;

import static com.pelvevik.autorun.DeviceTestSupport.idleFor;
import static com.pelvevik.autorun.DeviceTestSupport.nextStarted;
import static com.pelvevik.autorun.DeviceTestSupport.shownList;
import static com.pelvevik.autorun.DeviceTestSupport.waitFor;
import static com.pelvevik.autorun.DeviceTestSupport.waitForRows;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import backend.BackendServer;

import com.pelvevik.autorun.bean.DeviceTimeInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.view.PullToRefreshListView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** My devices by state (all, expiring, expired), page by page. */
@RunWith(RobolectricTestRunner.class)
public class MyDeviceActivityTest extends DeviceTestSupport {

    @Test
    public void tabsListTheDevicesByStateAndLoadTheNextPage() throws Exception {
        // Eleven long-lived devices, plus "soon" and "gone" below, make 13 devices. That is more
        // than the 10 rows the first wait expects, so reaching all 13 needs the second page.
        for (int i = 0; i < 11; i++) {
            backend.devices.addDevice(user, "d" + i, "Office", 30 * 86400);
        }
        backend.devices.addDevice(user, "soon", "Office", 2 * 86400);
        backend.devices.addDevice(user, "gone", "Office", 0);
        Activity center = Robolectric.buildActivity(Activity.class).setup().get();
        MyDeviceActivity.start(center);
        MyDeviceActivity screen = DeviceTestSupport.open(nextStarted());

        ListView all = waitForRows(screen, 10);
        // Scrolls one list height at a time, idling in between, until the last row is visible. The
        // 200 bound stops a list that never grows from looping forever.
        for (int i = 0; i < 200 && all.getLastVisiblePosition() < all.getCount() - 1; i++) {
            all.scrollListBy(all.getHeight()); // to the end, where the footer asks for page 2
            idleFor(10);
        }
        all = waitForRows(screen, 13);
        // The first data row follows the header views, so its index is getHeaderViewsCount(). "d0"
        // being there means the all tab keeps the order the devices were added in.
        assertEquals("d0", ((DeviceTimeInfo) all.getItemAtPosition(all.getHeaderViewsCount())).taskName);

        // menu2 switches tabs, and waitForRows returns the list now shown, whose first data row
        // must be "soon".
        screen.findViewById(R.id.menu2).performClick();
        ListView soon = waitForRows(screen, 1);
        assertEquals("soon", ((DeviceTimeInfo) soon.getItemAtPosition(soon.getHeaderViewsCount())).taskName);

        screen.findViewById(R.id.menu3).performClick();
        ListView expired = waitForRows(screen, 1);
        DeviceTimeInfo gone = (DeviceTimeInfo) expired.getItemAtPosition(expired.getHeaderViewsCount());
        assertEquals("gone", gone.taskName);
        // An expired row reports device_time_state3 as its state text resource.
        assertEquals(R.string.device_time_state3, gone.getTimeStateText());
    }

    @Test
    public void aRefreshWhileTheFirstPageLoadsListsItOnce() throws Exception {
        for (int i = 0; i < 11; i++) {
            backend.devices.addDevice(user, "d" + i, "Office", 30 * 86400);
        }
        final BackendServer.Handler pages = backend.handler(AppConstants.GET_USER_TERM_LIST_API);
        final CountDownLatch answer = new CountDownLatch(1);
        // Wraps the saved original handler: each term list call blocks on the latch for at most 5
        // seconds before it answers, so the first page is still pending when the refresh is
        // raised.
        backend.route(AppConstants.GET_USER_TERM_LIST_API, true, call -> {
            answer.await(5, TimeUnit.SECONDS);
            return pages.handle(call);
        });
        MyDeviceActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
        MyDeviceActivity screen = DeviceTestSupport.open(nextStarted());

        // the user pulls the list down before its first page has come
        ((PullToRefreshListView) shownList(screen)).setRefreshing(true);
        // Releases the held answer; later calls pass straight through, since the latch stays at
        // zero.
        answer.countDown();
        // Both term/list requests, the first page and the refresh, must have reached the backend
        // before rows are counted.
        waitFor(() -> backend.requests().stream().filter(r -> r.startsWith("term/list")).count() == 2);
        waitForRows(screen, 10);
        // Thirty rounds of idling plus a 10 ms real sleep give a late second answer time to land,
        // so a duplicate append would show in the count below.
        for (int i = 0; i < 30; i++) {
            idleFor(10);
            Thread.sleep(10);
        }
        ListView all = shownList(screen);
        // Data rows are the adapter count less header and footer views; two stacked answers would
        // give 20 instead of 10.
        assertEquals(10, all.getAdapter().getCount() - all.getHeaderViewsCount() - all.getFooterViewsCount());
    }
}
