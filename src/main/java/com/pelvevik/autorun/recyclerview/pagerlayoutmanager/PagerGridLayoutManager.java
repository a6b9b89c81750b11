/*
 * Keeps one scroll offset along the orientation axis. Every layout and scroll scraps the attached
 * views and rebuilds only the pages that overlap the visible area, placing each item in its fixed
 * cell. scrollToPosition stores a pending position that the next onLayoutChildren turns into a
 * page-start offset, and smooth scrolls go to the start of the item's page through a
 * LinearSmoothScroller. The offset is clamped to [0, (pages - 1) * page length] on each layout and
 * scroll, and the compute* methods report the same numbers so scrollbars match.
 * RecyclerItemDecoration reads rows, columns and page size to space cells per page.
 */
package com.pelvevik.autorun.recyclerview.pagerlayoutmanager;

import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Lays items out in pages of rows x columns cells, each page as large as the list, pages side by
 * side (HORIZONTAL) or one under the other (VERTICAL). Within a page items fill row by row.
 */
public class PagerGridLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    private final int rows;
    private final int columns;
    private final int orientation;
    /** Scroll distance from the start of the first page. */
    private int offset = 0;
    /**
     * Position asked for by scrollToPosition, held until the next layout pass; NO_POSITION means
     * none is pending.
     */
    private int pendingPosition = RecyclerView.NO_POSITION;

    public PagerGridLayoutManager(int rows, int columns, int orientation) {
        // Clamped to at least 1, so the page size and the cell divisions never divide by zero.
        this.rows = Math.max(1, rows);
        this.columns = Math.max(1, columns);
        this.orientation = orientation;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    /** Items on one page. */
    public int getPageSize() {
        return rows * columns;
    }

    public int getPageCount() {
        // Ceiling division: 10 items on a 2 x 4 page give 2 pages, and no items give 0.
        return (getItemCount() + getPageSize() - 1) / getPageSize();
    }

    private int getPageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getPageHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /** Length of one page along the scroll axis. */
    public int getPageLength() {
        return orientation == HORIZONTAL ? getPageWidth() : getPageHeight();
    }

    private int getMaxOffset() {
        // With 0 or 1 page the maximum is 0; with 3 pages of 1000px the last page starts at 2000.
        return Math.max(0, (getPageCount() - 1) * getPageLength());
    }

    public int getScrollOffset() {
        return offset;
    }

    /** Page whose start is nearest the current scroll position. */
    public int getCurrentPage() {
        int length = getPageLength();
        if (length <= 0) {
            return 0;
        }
        // Rounds to the nearer page: with 1000px pages, an offset of 1499 gives page 1 and 1500
        // gives page 2.
        return (offset + length / 2) / length;
    }

    /** Scroll distance from the current position to the start of the page holding position. */
    public int getDistanceToPage(int position) {
        // Positive means scroll forward. Position 9 with 8 items per page is on page 1, so at
        // offset 300 with 1000px pages the distance is 700.
        int page = position / getPageSize();
        return page * getPageLength() - offset;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getItemCount() == 0) {
            // With nothing to show, all views are recycled and the offset starts again at 0.
            removeAndRecycleAllViews(recycler);
            offset = 0;
            return;
        }
        if (pendingPosition != RecyclerView.NO_POSITION) {
            // The pending position becomes its page's start here, where the list size is known.
            offset = (pendingPosition / getPageSize()) * getPageLength();
            pendingPosition = RecyclerView.NO_POSITION;
        }
        // Clamped on every layout because the items or the list size may have changed since the
        // offset was set.
        offset = Math.max(0, Math.min(offset, getMaxOffset()));
        fill(recycler);
    }

    /** Lays out the items whose cells are at least partly inside the list. */
    private void fill(RecyclerView.Recycler recycler) {
        // Every attached view goes to scrap first; views for positions still on screen come back
        // from scrap through getViewForPosition.
        detachAndScrapAttachedViews(recycler);
        int pageWidth = getPageWidth();
        int pageHeight = getPageHeight();
        // Before the list has a size nothing is laid out. This also keeps getPageLength above zero
        // for the divisions below.
        if (pageWidth <= 0 || pageHeight <= 0) {
            return;
        }
        // Truncated, so leftover pixels stay unused at the page's end: 1000px over 3 columns gives
        // 333px cells and 1px to spare.
        int cellWidth = pageWidth / columns;
        int cellHeight = pageHeight / rows;
        int pageSize = getPageSize();
        int itemCount = getItemCount();
        // Offset 300 with 1000px pages shows pages 0 and 1; an offset of exactly 1000 shows only
        // page 1.
        int firstPage = offset / getPageLength();
        int lastPage = Math.min(getPageCount() - 1, (offset + getPageLength() - 1) / getPageLength());
        for (int page = firstPage; page <= lastPage; page++) {
            for (int i = page * pageSize; i < Math.min(itemCount, (page + 1) * pageSize); i++) {
                // The item's slot on its page, filled row by row: with 4 columns, slot 5 is column
                // 1 of row 1.
                int index = i % pageSize;
                int left = (index % columns) * cellWidth;
                int top = (index / columns) * cellHeight;
                if (orientation == HORIZONTAL) {
                    // Shifted by the page's start minus the scroll offset, so items move with the
                    // scroll along one axis only.
                    left += page * pageWidth - offset;
                } else {
                    top += page * pageHeight - offset;
                }
                View child = recycler.getViewForPosition(i);
                addView(child);
                // The used width and height are set so the space left for the child is exactly one
                // cell.
                measureChildWithMargins(child, pageWidth - cellWidth, pageHeight - cellHeight);
                left += getPaddingLeft();
                top += getPaddingTop();
                // The child is laid out to the cell bounds, less decoration insets and margins,
                // whatever its measured size.
                layoutDecoratedWithMargins(child, left, top, left + cellWidth, top + cellHeight);
            }
        }
        // Views left in the scrap are off screen now.
        for (RecyclerView.ViewHolder holder : recycler.getScrapList().toArray(new RecyclerView.ViewHolder[0])) {
            // The loop runs over a copy, because recycleView removes the holder from the scrap
            // list being walked.
            recycler.recycleView(holder.itemView);
        }
    }

    /** Adapter position of the first laid-out item, or RecyclerView.NO_POSITION when none is. */
    public int findFirstVisibleItemPosition() {
        int first = RecyclerView.NO_POSITION;
        // Scans every child rather than relying on child order, keeping the smallest adapter
        // position.
        for (int i = 0; i < getChildCount(); i++) {
            int position = getPosition(getChildAt(i));
            if (first == RecyclerView.NO_POSITION || position < first) {
                first = position;
            }
        }
        return first;
    }

    /** Adapter position of the last laid-out item, or RecyclerView.NO_POSITION when none is. */
    public int findLastVisibleItemPosition() {
        int last = RecyclerView.NO_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            last = Math.max(last, getPosition(getChildAt(i)));
        }
        return last;
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == VERTICAL;
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler) {
        // Clamped to the valid range; returning less than was asked tells RecyclerView the edge
        // was reached. With offset 1900, maximum 2000 and delta 300, only 100 is consumed.
        int target = Math.max(0, Math.min(offset + delta, getMaxOffset()));
        int consumed = target - offset;
        offset = target;
        fill(recycler);
        return consumed;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler);
    }

    @Override
    public void scrollToPosition(int position) {
        // Applied on the next layout rather than now, since the page length may not be known yet.
        pendingPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Stops at the start of the item's page, as scrollToPosition does, not at the item's cell.
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDxToMakeVisible(View view, int snapPreference) {
                // LinearSmoothScroller expects the shift to apply to the view, which has the
                // opposite sign to the scroll distance, hence the negation. The cross axis gets 0.
                return orientation == HORIZONTAL ? -getDistanceToPage(getPosition(view)) : 0;
            }

            @Override
            public int calculateDyToMakeVisible(View view, int snapPreference) {
                return orientation == VERTICAL ? -getDistanceToPage(getPosition(view)) : 0;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        // Only the sign is used, to steer the scroller toward the target before its view is laid
        // out. It is 0 when the offset is already at that page's start.
        int distance = getDistanceToPage(targetPosition);
        int direction = distance == 0 ? 0 : (distance > 0 ? 1 : -1);
        return orientation == HORIZONTAL ? new PointF(direction, 0) : new PointF(0, direction);
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return orientation == HORIZONTAL ? offset : 0;
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        // The range is all pages and the extent is one page, so a scrollbar thumb is one page
        // long. The other axis reports 0 and shows no scrollbar.
        return orientation == HORIZONTAL ? getPageCount() * getPageWidth() : 0;
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return orientation == HORIZONTAL ? getPageWidth() : 0;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return orientation == VERTICAL ? offset : 0;
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return orientation == VERTICAL ? getPageCount() * getPageHeight() : 0;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return orientation == VERTICAL ? getPageHeight() : 0;
    }
}
