/*
 * One Robolectric test of PagerGridLayoutManager, which pages a grid of 2 rows by 3 columns
 * horizontally. The test lays out 20 blank items in a 300 by 200 list and checks that a smooth
 * scroll to an item ends at the first edge of that item's page.
 */
package com.pelvevik.autorun.recyclerview.pagerlayoutmanager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The paged grid: pages of 2 rows x 3 columns, side by side. */
@RunWith(RobolectricTestRunner.class)
public class PagerGridLayoutManagerTest {

    @Test
    public void aSmoothScrollToAnItemStopsAtTheStartOfItsPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        PagerGridLayoutManager pager = new PagerGridLayoutManager(2, 3, PagerGridLayoutManager.HORIZONTAL);
        list.setLayoutManager(pager);
        // The adapter supplies 20 blank views, which fill 3 full pages of 6 items plus 2 items on
        // a fourth page.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 20;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        // The list is 300 px wide, so one page is 300 px long, as asserted below.
        root.addView(list, new FrameLayout.LayoutParams(300, 200));
        activity.setContentView(root);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, pager.getPageLength());

        list.smoothScrollToPosition(10); // page 2, second row, second column
        // Three seconds of main-looper time lets the smooth scroll run to its end.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Item 10 is on page index 1, since 10 / 6 = 1, and that page starts at 1 × 300 = 300. The
        // offset is therefore the page's start, not the item's own column.
        assertEquals(300, pager.getScrollOffset());
    }
}
