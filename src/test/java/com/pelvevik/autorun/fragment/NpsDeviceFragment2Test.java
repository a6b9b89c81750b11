/*
 * Checks that the NPS client screen, opened from an entry of the box tab's top menu, lists the
 * first client's hosts and switches to another client's hosts once that client is picked in the
 * name popup. setUp registers one box, which openFromBoxMenu needs before the menu can be reached,
 * and tearDown stops everything BoxScreens started. The test registers two clients with hosts
 * before the screen opens, so the first load already includes them. It then polls the host list's
 * adapter because the data arrives from background threads.
 */
package com.pelvevik.autorun.fragment;

import static com.pelvevik.autorun.frp.BoxScreens.fragment;
import static com.pelvevik.autorun.frp.BoxScreens.idle;
import static com.pelvevik.autorun.frp.BoxScreens.text;
import static com.pelvevik.autorun.frp.BoxScreens.topWindow;
import static com.pelvevik.autorun.frp.BoxScreens.waitFor;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import backend.BoxApi;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.frp.BoxScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user's NPS clients and their hosts, opened from the box tab's top menu. */
@RunWith(RobolectricTestRunner.class)
public class NpsDeviceFragment2Test {
    private BoxScreens screens;

    @Before
    public void setUp() throws Exception {
        screens = new BoxScreens();
        // openFromBoxMenu first waits for the box tab's ViewPager to show a page, and that page
        // exists only when a box is listed.
        screens.addBox("1", "Box A", 1);
    }

    @After
    public void tearDown() {
        // stop destroys the started activities in reverse order, then stops the boxes and the
        // backend, and clears the current user so the next test starts without them.
        screens.stop();
    }

    @Test
    public void clientsAndTheirHosts() throws Exception {
        BoxApi.Client one = screens.backend.boxes.addClient(screens.user, "dev-1");
        one.addHost("host-a");
        one.addHost("host-b");
        screens.backend.boxes.addClient(screens.user, "dev-2").addHost("host-c");
        // The screen is expected to show the first registered client on opening, which is why
        // menu1Text is checked against dev-1 below.
        final NpsDeviceFragment2 clients = fragment(screens.openFromBoxMenu(R.string.frp_group_menu7_name), NpsDeviceFragment2.class);
        final RecyclerView hosts = clients.getView().findViewById(R.id.recyclerView);
        // Position 0 of the adapter is the refresh header, so dev-1 gives 1 + 2 hosts = 3 items.
        waitFor("hosts of dev-1", () -> hosts.getAdapter() != null && hosts.getAdapter().getItemCount() == 3); // the refresh header and two hosts
        assertEquals("dev-1", text(clients.getView(), R.id.menu1Text));
        assertEquals("host-a", text(hosts.findViewHolderForAdapterPosition(1).itemView, R.id.deviceName));

        clients.getView().findViewById(R.id.menu1).performClick();
        ListView picker = topWindow().findViewById(R.id.listView);
        // Row 1 of the client picker is dev-2, the second client added. A row view built by the
        // adapter is clicked rather than calling performItemClick on the ListView.
        picker.getAdapter().getView(1, null, picker).performClick();
        // Lets the work posted by the click run before polling starts.
        idle(50);
        // dev-2 has a single host, so the count is the header plus host-c, which gives 2.
        waitFor("hosts of dev-2", () -> hosts.getAdapter().getItemCount() == 2
                && "host-c".equals(text(hosts.findViewHolderForAdapterPosition(1).itemView, R.id.deviceName)));
        assertEquals("dev-2", text(clients.getView(), R.id.menu1Text));
    }
}
