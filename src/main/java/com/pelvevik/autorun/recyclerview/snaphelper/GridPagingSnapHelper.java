/*
 * Snaps a RecyclerView to pages of columns × rows items by scrolling the target item's start edge
 * to the list's start edge. findSnapView picks the child nearest the start edge. Right after a
 * touch, it may instead call onFling and return no view, if the distance scrolled since the last
 * lookup reaches half an item, so a partial drag still moves on. attachToRecyclerView installs a
 * touch listener and a scroll listener. They feed the touched flag and the running scroll totals,
 * which findStartSnapView reads and resets. findTargetSnapPosition turns a fling's direction into
 * a position about one page away, and the snap scroller animates there with short, capped
 * durations.
 */
package com.pelvevik.autorun.recyclerview.snaphelper;

import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.pelvevik.autorun.tools.Logger;

public class GridPagingSnapHelper extends SnapHelper {
    private final String tag = GridPagingSnapHelper.class.getSimpleName();

    /**
     * columns * rows is the page size that findTargetSnapPosition divides by, so a zero in either
     * one makes that division throw ArithmeticException.
     */
    private int columns = 1;
    private int rows = 1;

    public GridPagingSnapHelper(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;

    }

    @Nullable
    private OrientationHelper verticalHelper;
    @Nullable
    private OrientationHelper horizontalHelper;

    private RecyclerView recyclerView;

    private final boolean enabled = true;

    /**
     * Set on every touch event and cleared by findStartSnapView, so only the first snap lookup
     * after a touch runs the half-item drag check.
     */
    private boolean touched = false;
    /**
     * Running scroll sums since the last findStartSnapView call, which zeroes both on every run,
     * whichever branch it takes.
     */
    private int totalDx = 0;
    private int totalDy = 0;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // totalDx collects vertical deltas and totalDy horizontal ones. findStartSnapView
            // reads totalDx for vertical layouts and totalDy for horizontal ones, which matches
            // this pairing.
            totalDx += dy;
            totalDy += dx;
        }
    };

    /**
     * Distance to scroll so the view's decorated start meets the content start. For example, a
     * start of 120 with 20 px of padding under clipToPadding gives 100. A negative result scrolls
     * backward.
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
     * are laid out. After a touch it may return null and start a fling instead.
     */
    @Nullable
    private View findStartSnapView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }

        View closestChild = null;
        // With clipToPadding the content begins after the start padding; otherwise it begins at
        // the view's own edge, 0.
        int start = layoutManager.getClipToPadding() ? helper.getStartAfterPadding() : 0;
        int absClosest = Integer.MAX_VALUE;

        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            int childStart = helper.getDecoratedStart(child);
            int absDistance = Math.abs(childStart - start);

            // Strict less-than means that when two children are equally near, the one earlier in
            // child order wins.
            if (absDistance < absClosest) {
                absClosest = absDistance;
                closestChild = child;
            }
        }

        View snapView = null;
        if (touched) {
            touched = false;
            // Requires a LinearLayoutManager or a subclass such as GridLayoutManager; any other
            // layout manager throws ClassCastException here.
            int firstVisibleItemPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            int position = layoutManager.getPosition(closestChild);
            View childAt2 = layoutManager.findViewByPosition(firstVisibleItemPosition);
            Logger.e(tag, position + ",size=" + helper.getDecoratedStart(closestChild) + "," + helper.getDecoratedEnd(closestChild));
            Logger.e(tag, firstVisibleItemPosition + ",size2=" + helper.getDecoratedStart(childAt2) + "," + helper.getDecoratedEnd(childAt2));

            Logger.e(tag, "size3=" + helper.getDecoratedMeasurement(childAt2) + "," + helper.getDecoratedMeasurement(closestChild));
            //  此处还存在滑出1/2的情况，因此需要判断totalDx
            if (layoutManager.canScrollVertically()) {
                // For example, with a first visible item 300 px tall the threshold is 150, so a
                // drag of 160 px calls onFling with 1000 toward the drag and leaves snapView null.
                // A drag of 100 px snaps back to closestChild.
                if (Math.abs(totalDx) >= helper.getDecoratedMeasurement(childAt2) / 2) {
                    if (totalDx > 0) {
                        onFling(0, 1000);
                    } else {
                        onFling(0, -1000);
                    }
                } else {
                    snapView = closestChild;
                }
            } else {
                if (Math.abs(totalDy) >= helper.getDecoratedMeasurement(childAt2) / 2) {
                    if (totalDy > 0) {
                        onFling(1000, 0);
                    } else {
                        onFling(-1000, 0);
                    }
                } else {
                    snapView = closestChild;
                }
            }
        } else {
            snapView = closestChild;
        }

        // Reset on every call, so the next drag is measured from this lookup.
        totalDx = 0;
        totalDy = 0;
        return snapView;
    }

    /**
     * Returns the child with the smallest decorated start, which can be negative for an item
     * partly scrolled off the start. Unlike findStartSnapView, it does not measure the distance to
     * the padding edge.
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
        // instance, so swapping layout managers gets a fresh helper.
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
     * super.attachToRecyclerView sets this helper as the fling listener. The base SnapHelper
     * throws IllegalStateException if the view already has another one. Listeners are moved only
     * when the target view changes, so attaching the same view twice adds nothing twice.
     */
    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
        if (this.recyclerView != recyclerView) {
            if (this.recyclerView != null) {
                // Clearing the old view's touch listener removes whatever listener it had, not
                // only the one set here.
                this.recyclerView.setOnTouchListener(null);
                this.recyclerView.removeOnScrollListener(scrollListener);
            }
            this.recyclerView = recyclerView;
            if (recyclerView == null) {
                return;
            }
            this.recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    touched = true;
                    // Returning false leaves the event unconsumed, so RecyclerView still scrolls
                    // and flings normally.
                    return false;
                }
            });
            this.recyclerView.addOnScrollListener(scrollListener);
        }
    }

    /**
     * Fills only the axes the layout manager can scroll; the other axis stays 0, so the snap never
     * moves sideways.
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
        // Returning null makes the base SnapHelper skip its fling snap for layout managers that
        // cannot give a scroll vector.
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return null;
        }

        // Uses the stored recyclerView for a Context, so attachToRecyclerView must have stored a
        // non-null view before this runs.
        return new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
                // Uses the attached view's current layout manager rather than the argument passed
                // to createSnapScroller.
                int[] snapDistances = calculateDistanceToFinalSnap(recyclerView.getLayoutManager(), targetView);
                final int dx = snapDistances[0];
                final int dy = snapDistances[1];
                // The larger axis sets the duration. A time of 0 leaves the action unchanged.
                final int time = calculateTimeForDeceleration(Math.max(Math.abs(dx), Math.abs(dy)));
                if (time > 0) {
                    action.update(dx, dy, time, mDecelerateInterpolator);
                }
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel. For example, at 480 dpi that is about 0.21 ms, so 300 px
                // takes about 63 ms before the cap below.
                return 100f / displayMetrics.densityDpi;
            }

            @Override
            protected int calculateTimeForScrolling(int dx) {
                // Capped at 100 ms. calculateTimeForDeceleration scales this value, so the cap
                // also bounds the deceleration time.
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
     * Maps a fling to an adapter position by direction only. The velocity's size does not matter,
     * and -1 lets the base class fall back to its normal snap.
     */
    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        final int itemCount = layoutManager.getItemCount();
        if (itemCount == 0) {
            return -1;
        }

        // Called for its null check. It also consumes the touched flag and resets the scroll
        // totals.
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
        // Page index of the first visible item. For example, with 3 columns and 2 rows, position 8
        // is on page 1.
        int pageNum = firstChildPosition / (columns * rows);
        int lastPosition = firstChildPosition % (columns * rows);
        // Forward means a positive velocity on the scrolling axis. A velocity of 0 counts as
        // backward.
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

        int targetPos = -1;

        // For example, with a page size of 6 and the first visible item at 8, a reversed layout
        // targets 2 on a forward fling and 6 (the page start) on a backward one.
        if (reverseLayout) {
            int number = columns * rows;
            targetPos = forwardDirection
                    ? firstChildPosition - number
                    : pageNum * number;
        } else {

            // For example, with 3 columns, 2 rows and the first visible item at 6, a forward fling
            // targets 12 and a backward fling targets 6 + 1 - 6 + 1 = 2.
            targetPos = forwardDirection
                    ? firstChildPosition + columns * rows
                    : firstChildPosition + (rows - 1) - columns * rows + 1;


        }
        Logger.e(tag, "forwardDirection=" + forwardDirection + "," + reverseLayout + ",");
        Logger.e(tag, "targetPosition=" + targetPos + "," + firstChildPosition + ",");

        // Kept within 0..itemCount - 1, so a fling at either end targets an existing item.
        return Math.min(itemCount - 1, Math.max(0, targetPos));
    }

    /**
     * New sizes take effect at the next fling; positions already computed are not touched.
     */
    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }
}
