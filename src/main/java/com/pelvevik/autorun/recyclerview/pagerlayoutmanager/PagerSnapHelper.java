/*
 * Turns drags and flings on a PagerGridLayoutManager into whole-page snaps. findTargetSnapPosition
 * picks a page from the fling direction and the scroll offset, then returns that page's first
 * adapter position. findSnapView returns the attached child at the current page's first position.
 * calculateDistanceToFinalSnap passes the target view's position to getDistanceToPage and puts the
 * result on the scroll axis. Any other layout manager gets no snap.
 */
package com.pelvevik.autorun.recyclerview.pagerlayoutmanager;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.view.View;

/**
 * Snaps a PagerGridLayoutManager list to whole pages: after a drag it rests on the nearest page, a
 * fling moves one page on or back (past the ends only when PagerLayoutConfig's loop is on).
 */
public class PagerSnapHelper extends SnapHelper {

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        // Both entries stay zero for other layout managers, so no snap scroll is made.
        int[] out = new int[2];
        if (layoutManager instanceof PagerGridLayoutManager) {
            PagerGridLayoutManager pager = (PagerGridLayoutManager) layoutManager;
            int distance = pager.getDistanceToPage(pager.getPosition(targetView));
            if (pager.canScrollHorizontally()) {
                out[0] = distance;
            } else {
                out[1] = distance;
            }
        }
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof PagerGridLayoutManager)) {
            return null;
        }
        PagerGridLayoutManager pager = (PagerGridLayoutManager) layoutManager;
        // Adapter position of the current page's first item, e.g. page 2 with page size 6 gives
        // 12; null is returned when that child is not attached.
        int first = pager.getCurrentPage() * pager.getPageSize();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (pager.getPosition(child) == first) {
                return child;
            }
        }
        return null;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        if (!(layoutManager instanceof PagerGridLayoutManager)) {
            return RecyclerView.NO_POSITION;
        }
        PagerGridLayoutManager pager = (PagerGridLayoutManager) layoutManager;
        int pageCount = pager.getPageCount();
        if (pageCount == 0) {
            return RecyclerView.NO_POSITION;
        }
        int velocity = pager.canScrollHorizontally() ? velocityX : velocityY;
        int page = pager.getCurrentPage();
        int length = pager.getPageLength();
        // Zero velocity keeps the current page. With page length 1000 and offset 2300, a forward
        // fling gives 2300/1000+1 = 3 and a backward fling (2300+999)/1000-1 = 2; at offset
        // exactly 2000, backward gives 1.
        if (length > 0 && velocity > 0) {
            // The page after the one the list has moved into.
            page = pager.getScrollOffset() / length + 1;
        } else if (length > 0 && velocity < 0) {
            page = (pager.getScrollOffset() + length - 1) / length - 1;
        }
        // E.g. with 3 pages, page 3 becomes 0 when loop is on and 2 otherwise.
        if (page >= pageCount) {
            page = PagerLayoutConfig.isLoopEnabled() ? 0 : pageCount - 1;
        } else if (page < 0) {
            page = PagerLayoutConfig.isLoopEnabled() ? pageCount - 1 : 0;
        }
        return page * pager.getPageSize();
    }
}
