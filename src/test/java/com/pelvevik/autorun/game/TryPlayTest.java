/*
 * One Robolectric test walks a user without devices from the device tab's try-play cell through
 * the try-play list and a game's page to the player, then checks the refusal once the trial device
 * is taken. The backend, waitFor, nextStarted and open come from DeviceTestSupport, and open
 * builds each screen from the intent the previous one started. The Config qualifier fixes the
 * screen size in dp, and layout() forces a pixel measure so that list children exist.
 */
package com.pelvevik.autorun.game;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.GameApi;

import com.pelvevik.app.PlayerActivity;
import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.DeviceTestSupport;
import com.pelvevik.autorun.MainActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.fragment.TryPlayGameFragment;
import com.pelvevik.autorun.frp.FragmentHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Trying a game on a cloud device: the device list's try-play cell, the try-play list, the game's page and its "try now". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class TryPlayTest extends DeviceTestSupport {

    /**
     * Measures and lays out a view at exactly 720x1280 px, so a RecyclerView inside it creates its
     * child views; without this, getChildAt(0) can be null.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 1280);
    }

    /** The device list's cell named as the try-play device, or null. */
    private static View tryPlayCell(MainActivity main) {
        // Only children already laid out are scanned, and a list not yet inflated returns null, so
        // callers can poll this.
        RecyclerView list = main.findViewById(R.id.recyclerView);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.deviceName);
            // contentEquals compares the resource string with the CharSequence from getText, which
            // need not be a String.
            if (name != null && main.getString(R.string.try_play_device).contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void aNewUserTriesAGameFromTheDeviceListsTryPlayCell() throws Exception {
        DeviceDetailActivity.setShowHelp(RuntimeEnvironment.getApplication(), false); // help already seen
        backend.games.addGame("31", "Racing", "racing").images.add(backend.games.fileUrl("cover.png"));
        // The game with tryPlay "0" must be left out, so the list is expected to hold only Racing.
        backend.games.addGame("32", "Puzzle", "puzzle").tryPlay = "0";
        // The expected player extras come from these values: rtsp on port 5554, control port 5555,
        // and the user token "try" plus "t1".
        GameApi.TrialDevice device = backend.games.addTrialDevice("t1", "127.0.0.1", 5554, 5555);

        // tab 1 of a user without devices: the list holds the try-play device cell
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.menu_layout)).getChildAt(1).performClick();
        // The device list loads asynchronously, so the test polls until the try-play cell is
        // present.
        waitFor(() -> tryPlayCell(main) != null);
        tryPlayCell(main).performClick();
        Intent tryPlay = nextStarted();
        assertEquals(TryPlayGameFragment.class.getName(), tryPlay.getStringExtra("fragment"));
        FragmentHostActivity host = open(tryPlay);

        final RecyclerView list = host.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // Lays out the whole window so the try-play list creates its row views before the first
        // row is read.
        layout(host.getWindow().getDecorView());
        View row = list.getChildAt(0);
        assertEquals("Racing", ((TextView) row.findViewById(R.id.gameName)).getText().toString());
        row.performClick();

        // The row click starts the game's page, which is built from that intent and polled until
        // the game name is shown.
        TryPlayGameDetailActivity detail = open(nextStarted());
        final TextView name = detail.findViewById(R.id.gameName);
        waitFor(() -> "Racing".equals(name.getText().toString()));

        detail.findViewById(R.id.preInstall).performClick();
        Intent player = nextStarted();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("31", player.getStringExtra("game_id"));
        assertEquals("rtsp://127.0.0.1:5554/desktop", player.getStringExtra("rtsp_url"));
        assertEquals(5555, player.getIntExtra("control_port", 0));
        assertEquals("tryt1", player.getStringExtra("tokent_user"));
        // The player also gets the game through the static PlayerActivity.sGameInfo, not only
        // through the intent.
        assertEquals("31", PlayerActivity.sGameInfo.id);

        // another player now has the only trial device: the page says so
        device.holder = "10099";
        // With the only trial device held by another user id, the same button must now show the
        // no-device toast.
        detail.findViewById(R.id.preInstall).performClick();
        waitFor(() -> detail.getString(R.string.tryplay_no_device).equals(ShadowToast.getTextOfLatestToast()));
    }
}
