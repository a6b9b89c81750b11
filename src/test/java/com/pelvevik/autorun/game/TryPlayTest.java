package com.pelvevik.autorun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;
import backend.GameApi;

import com.pelvevik.app.PlayerActivity;
import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.fragment.TryPlayGameFragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Trying a game on a cloud device: the try-play list, the game's page and its "try now". */
@RunWith(RobolectricTestRunner.class)
public class TryPlayTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer();
        backend.start();
        DeviceDetailActivity.setShowHelp(RuntimeEnvironment.getApplication(), false); // help already seen
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 1280);
    }

    @Test
    public void aGameFromTheListIsTriedOnAFreeTrialDevice() throws Exception {
        backend.games.addGame("31", "Racing", "racing").images.add(backend.games.fileUrl("cover.png"));
        backend.games.addGame("32", "Puzzle", "puzzle").tryPlay = "0";
        GameApi.TrialDevice device = backend.games.addTrialDevice("t1", "127.0.0.1", 5554, 5555);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TryPlayGameFragment())
                .commitNow();
        final RecyclerView list = host.findViewById(R.id.listView);
        waitFor("games that can be tried listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        layout(host.getWindow().getDecorView());
        View row = list.getChildAt(0);
        assertEquals("Racing", ((TextView) row.findViewById(R.id.gameName)).getText().toString());
        row.performClick();

        Intent intent = Shadows.shadowOf(host).getNextStartedActivityForResult().intent;
        TryPlayGameDetailActivity detail = Robolectric.buildActivity(TryPlayGameDetailActivity.class, intent).setup().get();
        final TextView name = detail.findViewById(R.id.gameName);
        waitFor("game page loaded", () -> "Racing".equals(name.getText().toString()));

        detail.findViewById(R.id.preInstall).performClick();
        waitFor("player opened", () -> Shadows.shadowOf(detail).peekNextStartedActivityForResult() != null);
        Intent player = Shadows.shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("31", player.getStringExtra("game_id"));
        assertEquals("rtsp://127.0.0.1:5554/desktop", player.getStringExtra("rtsp_url"));
        assertEquals(5555, player.getIntExtra("control_port", 0));
        assertEquals("tryt1", player.getStringExtra("tokent_user"));
        assertEquals("31", PlayerActivity.sGameInfo.id);

        // another player now has the only trial device: the page says so
        device.holder = "10099";
        detail.findViewById(R.id.preInstall).performClick();
        waitFor("no device", () -> detail.getString(R.string.tryplay_no_device).equals(ShadowToast.getTextOfLatestToast()));
    }
}
