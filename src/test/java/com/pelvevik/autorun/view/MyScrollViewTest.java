/*
 * One Robolectric test of MyScrollView's load-more. The test turns load-more on without adding a
 * footer, lays out a 400 px high view over 1000 px of content, and checks that scrolling to the
 * bottom calls the listener once.
 */
package com.pelvevik.autorun.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The scroll view's load-more at the bottom. */
@RunWith(RobolectricTestRunner.class)
public class MyScrollViewTest {

    @Test
    public void withoutAFooterReachingTheBottomAsksForMore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyScrollView scroll = new MyScrollView(activity);
        View content = new View(activity);
        content.setMinimumHeight(1000);
        scroll.addView(content);
        final int[] asked = {0};
        scroll.setLoadMoreEnabled(true);
        scroll.setLoadMoreListener(() -> asked[0]++);
        // The viewport is 100 by 400 over content at least 1000 high, so the largest scroll is
        // 1000 − 400 = 600.
        scroll.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 100, 400);

        // A scroll to 600 reaches the bottom exactly, so the listener must have been called once.
        scroll.scrollTo(0, 600);
        assertEquals(1, asked[0]);
    }
}
