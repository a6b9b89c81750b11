/*
 * Snaps a RecyclerView to pages of columns × rows items by scrolling a target item's start edge to
 * the list's start edge. findSnapView picks the child nearest the start edge.
 * findTargetSnapPosition turns a fling's direction into the first position of the next or current
 * page, and falls back to the current page start when that lies outside the adapter. The snap
 * scroller reuses calculateDistanceToFinalSnap to animate there with short, capped durations.
 * attachToRecyclerView stores the view so that the scroller can get a Context from it.
 */
package com.pelvevik.autorun.recyclerview.snaphelper;

import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.DisplayMetrics;
import android.view.View;

import com.pelvevik.autorun.tools.Logger;

public class GridSnapHelper extends SnapHelper {
    private final String tag = GridSnapHelper.class.getSimpleName();


    /**
     * columns * rows is the page size. A zero in either one makes findTargetSnapPosition throw
     * ArithmeticException when it divides.
     */
    private int columns = 1;
    private int rows = 1;
    private int extra = 1;

    public GridSnapHelper(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    @Nullable
    private OrientationHelper verticalHelper;
    @Nullable
    private OrientationHelper horizontalHelper;
    private RecyclerView recyclerView;

    /**
     * Distance to scroll so the view's decorated start meets the content start. For example, a
     * start of 80 with 16 px of padding under clipToPadding gives 64.
     */
    private int distanceToStart(@NonNull RecyclerView.LayoutManager layoutManager,
                                @NonNull View targetView, OrientationHelper helper) {
        return helper.getDecoratedStart(targetView)
                - (layoutManager.getClipToPadding()
                ? helper.getStartAfterPadding()
                : 0);
    }

    private View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }

        View closestChild = null;
        int center;
        if (layoutManager.getClipToPadding()) {
            center = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
        } else {
            center = helper.getEnd() / 2;
        }
        int absClosest = Integer.MAX_VALUE;

        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            int childCenter = helper.getDecoratedStart(child)
                    + helper.getDecoratedMeasurement(child) / 2;
            int absDistance = Math.abs(childCenter - center);

            if (absDistance < absClosest) {
                absClosest = absDistance;
                closestChild = child;
            }
        }
        return closestChild;
    }

    /**
     * Returns the child whose decorated start is nearest the start edge, or null when no children
     * are laid out. When two children are equally near, the first in child order wins.
     */
    @Nullable
    private View findStartSnapView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }

        View closestChild = null;
        int start = layoutManager.getClipToPadding() ? helper.getStartAfterPadding() : 0;
        int absClosest = Integer.MAX_VALUE;

        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            int childStart = helper.getDecoratedStart(child);
            int absDistance = Math.abs(childStart - start);

            if (absDistance < absClosest) {
                absClosest = absDistance;
                closestChild = child;
            }
        }
        return closestChild;
    }

    /**
     * Returns the child with the smallest decorated start. This can be an item partly scrolled
     * off, with a negative start.
     */
    @Nullable
    private View findFirstVisibleView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }

        View closestChild = null;
        int absClosest = Integer.MAX_VALUE;

        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            int childStart = helper.getDecoratedStart(child);

            if (childStart < absClosest) {
                absClosest = childStart;
                closestChild = child;
            }
        }
        return closestChild;
    }

    @NonNull
    private OrientationHelper getHorizontalHelper(@NonNull RecyclerView.LayoutManager layoutManager) {
        // The helper is rebuilt whenever getLayoutManager() of the cached one is not this same layout manager
        // instance.
        if (horizontalHelper == null || horizontalHelper.getLayoutManager() != layoutManager) {
            horizontalHelper = OrientationHelper
                    .createHorizontalHelper(layoutManager);
        }
        return horizontalHelper;
    }

    @NonNull
    private OrientationHelper getVerticalHelper(@NonNull RecyclerView.LayoutManager layoutManager) {
        if (verticalHelper == null || verticalHelper.getLayoutManager() != layoutManager) {
            verticalHelper = OrientationHelper
                    .createVerticalHelper(layoutManager);
        }
        return verticalHelper;
    }


    /**
     * The stored view is the one createSnapScroller reads its Context and layout manager from.
     */
    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Fills only the axes the layout manager can scroll and leaves the other at 0.
     */
    @Override
    @Nullable
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {

        int[] out = new int[2];

        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToStart(layoutManager, targetView, getHorizontalHelper(layoutManager));
        } else {
            out[0] = 0;
        }

        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToStart(layoutManager, targetView, getVerticalHelper(layoutManager));
        } else {
            out[1] = 0;
        }
        return out;
    }

    @Override
    protected LinearSmoothScroller
    createSnapScroller(RecyclerView.LayoutManager layoutManager) {
        // Without a ScrollVectorProvider the base SnapHelper gets no scroller and skips the fling
        // snap.
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return null;
        }

        return new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
                // Reads the layout manager from the stored view, so that view must still be
                // attached.
                int[] snapDistances = calculateDistanceToFinalSnap(recyclerView.getLayoutManager(), targetView);
                final int dx = snapDistances[0];
                final int dy = snapDistances[1];
                // The larger axis sets the duration, and a time of 0 leaves the action unchanged.
                final int time = calculateTimeForDeceleration(Math.max(Math.abs(dx), Math.abs(dy)));
                if (time > 0) {
                    action.update(dx, dy, time, mDecelerateInterpolator);
                }
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel. For example, at 320 dpi that is about 0.31 ms, so 200 px
                // takes about 63 ms.
                return 100f / displayMetrics.densityDpi;
            }

            @Override
            protected int calculateTimeForScrolling(int dx) {
                // The 100 ms cap on scrolling time also bounds calculateTimeForDeceleration, which
                // scales this value.
                return Math.min(100, super.calculateTimeForScrolling(dx));
            }
        };
    }

    @Override
    @Nullable
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // A layout that scrolls on both axes is treated as vertical.
        if (layoutManager.canScrollVertically()) {
            return findStartSnapView(layoutManager, getVerticalHelper(layoutManager));
        } else if (layoutManager.canScrollHorizontally()) {
            return findStartSnapView(layoutManager, getHorizontalHelper(layoutManager));
        } else {
            return null;
        }
    }


    /**
     * Chooses a page-start position from the fling direction alone, or returns -1 so the base
     * class falls back to its normal snap.
     */
    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        final int itemCount = layoutManager.getItemCount();
        if (itemCount == 0) {
            return -1;
        }

        View mStartMostChildView = findSnapView(layoutManager);
        if (mStartMostChildView == null) {
            return -1;
        }

        View firstChildView = null;
        OrientationHelper helper = null;
        if (layoutManager.canScrollVertically()) {
            helper = getVerticalHelper(layoutManager);
            firstChildView = findFirstVisibleView(layoutManager, helper);
        } else if (layoutManager.canScrollHorizontally()) {
            helper = getHorizontalHelper(layoutManager);
            firstChildView = findFirstVisibleView(layoutManager, helper);
        }
        if (firstChildView == null) {
            return -1;
        }
        final int firstChildPosition = layoutManager.getPosition(firstChildView);
        if (firstChildPosition == -1) {
            return -1;
        }
        // Page index and offset within the page. For example, with a page size of 6, position 8
        // gives page 1 and offset 2.
        int pageNum = firstChildPosition / (columns * rows);
        int lastPosition = firstChildPosition % (columns * rows);
        // A positive velocity on the scrolling axis counts as forward; 0 counts as backward.
        boolean forwardDirection = layoutManager.canScrollHorizontally()
                ? velocityX > 0
                : velocityY > 0;

        boolean reverseLayout = false;
        // If moving toward the last item needs a negative vector, the layout runs end to start.
        if (layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider) {
            PointF vectorForEnd = ((RecyclerView.SmoothScroller.ScrollVectorProvider) layoutManager)
                    .computeScrollVectorForPosition(itemCount - 1);
            if (vectorForEnd != null && (vectorForEnd.x < 0 || vectorForEnd.y < 0)) {
                reverseLayout = true;
            }
        }


        // Forward moves one page toward the end in a normal layout and one page back in a reversed
        // one. Backward stays on the current page, so the list settles at that page's start.
        if (reverseLayout) {
            pageNum = forwardDirection
                    ? pageNum - 1
                    : pageNum;
        } else {
            pageNum = forwardDirection
                    ? pageNum + 1
                    : pageNum;
        }

        // The result is always a page start. For example, page 3 with size 6 gives 18. Page 0
        // flung forward when reversed would give -6, so the current page start is kept instead.
        int targetPos = pageNum * (columns * rows);
        // For example, with 20 items and a page size of 6, page 3 gives 18, which is kept. Page 4
        // gives 24, so position 8 falls back to 8 - 2 = 6.
        if (targetPos < 0 || targetPos >= itemCount) {
            targetPos = firstChildPosition - lastPosition;
        }

        Logger.e(tag, "targetPosition=" + targetPos + "," + firstChildPosition);

        return targetPos;
    }

}
