/*
 * Makes a vertical LinearLayout a nested-scrolling child that can scroll its own content within a
 * measured range, and hands boundary drags to an enclosing nested-scrolling parent.
 * onInterceptTouchEvent claims a drag only after the touch slop is crossed and the
 * ScrollBoundaryListener reports the content at its top (finger moving down) or its bottom (finger
 * moving up). onTouchEvent then offers each move delta to the parent through
 * dispatchNestedPreScroll and scrolls itself by whatever is left. onMeasure records a visible
 * height and a full unconstrained height, and scrollTo clamps to their difference. The
 * nested-scrolling calls pass through to one NestedScrollingChildHelper.
 */
package com.pelvevik.autorun.view;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.pelvevik.autorun.tools.Logger;

public class MyNestedScrollChild extends LinearLayout implements NestedScrollingChild {

    private final String TAG = MyNestedScrollChild.class.getSimpleName();
    private NestedScrollingChildHelper helper;
    private MyNestedScrollParent.ScrollBoundaryListener scrollListener;
    private final int[] offsetInWindow = new int[2];
    private final int[] consumed = new int[2];
    /**
     * lastRawY holds the screen Y of the previous event so each move yields a delta. downRawY is
     * the gesture's start point, which the slop test measures from.
     */
    private int lastRawY, touchSlop, downRawX, downRawY;
    private boolean dragging = false;
    /**
     * initialHeight comes from the first normal measure and fullHeight from a later unconstrained
     * one. maxScrollOffset is their difference: 800 visible and 1200 full give 400.
     */
    private int fullHeight, initialHeight, maxScrollOffset;

    public MyNestedScrollChild(Context context) {
        super(context);
        init();
    }

    public MyNestedScrollChild(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyNestedScrollChild(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor runs this. Enabling nested scrolling here lets startNestedScroll search
     * the ancestors for a parent that accepts.
     */
    private void init() {
        helper = new NestedScrollingChildHelper(this);
        helper.setNestedScrollingEnabled(true);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * onInterceptTouchEvent reads isAtTop and isAtBottom from this listener. While it is null, no
     * drag is ever intercepted.
     */
    public void setScrollListener(MyNestedScrollParent.ScrollBoundaryListener listener) {
        this.scrollListener = listener;
    }

    // --- 嵌套滚动支持方法 ---

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        Logger.e(TAG, "dispatchNestedFling:velocityX=" + velocityX + ",velocityY=" + velocityY + ",consumed=" + consumed);
        return helper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {

        Logger.e(TAG, "dispatchNestedPreFling:velocityX=" + velocityX + ",velocityY=" + velocityY);
        return helper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {

        // The log line reads offsetInWindow's elements, so callers must pass a non-null array.
        Logger.e(TAG, "dispatchNestedPreScroll:dx=" + dx + ",dy=" + dy + ",consumed=" + consumed + "," + "offsetInWindow=(" + offsetInWindow[0] + "," + offsetInWindow[1] + ")");
        return helper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        // As with the pre-scroll dispatch, the log line needs a non-null offsetInWindow.
        Logger.e(TAG, "dispatchNestedScroll:dxConsumed=" + dxConsumed + ",dyConsumed=" + dyConsumed + ",dxUnconsumed=" + dxUnconsumed + ",dyUnconsumed=" + dyUnconsumed + "," + "offsetInWindow=(" + offsetInWindow[0] + "," + offsetInWindow[1] + ")");
        return helper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {

        Logger.e(TAG, "hasNestedScrollingParent=" + helper.hasNestedScrollingParent());
        return helper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {

        Logger.e(TAG, "isNestedScrollingEnabled=" + helper.isNestedScrollingEnabled());
        return helper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Stores the start point and clears the drag flag, and returns false so child views
            // still receive the down event.
            case MotionEvent.ACTION_DOWN: {
                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                // Seeds lastRawY from the down point, so the first move delta in onTouchEvent is
                // measured from where the finger landed.
                lastRawY = (int) (downRawY + 0.5f);
                dragging = false;
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                // Once a boundary drag is claimed, every later move is intercepted and goes to
                // onTouchEvent.
                if (dragging) {
                    return true;
                }
                int currentRawY = (int) event.getRawY();
                // The distance is measured from the down point, not from the last move. With a
                // slop of 24, a down at 500 and a move to 530 give 30, and because the finger
                // moved down it is claimed when isAtTop is true.
                if (Math.abs(currentRawY - downRawY) >= touchSlop) {
                    // 手指下拉且在顶部
                    if (currentRawY > downRawY && scrollListener != null && scrollListener.isAtTop()) {
                        dragging = true;
                        startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                        return true;
                    }
                    // 手指上推且底部
                    else if (currentRawY < downRawY && scrollListener != null && scrollListener.isAtBottom()) {
                        dragging = true;
                        startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                        return true;
                    }
                }
                // A move that does not start a drag falls through to the LinearLayout default.
                break;
            }
            // Ending a claimed drag clears the flag and consumes the up event. Otherwise the up
            // goes to the children.
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    return true;
                }
                return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass measures normally and keeps that height as the visible height. If it
        // comes out as 0, the next pass tries again.
        if (initialHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            initialHeight = getMeasuredHeight();
        } else {
            // An UNSPECIFIED height lets the children measure at their full natural height.
            // fullHeight is captured only once.
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            super.onMeasure(widthMeasureSpec, heightSpec);
            if (fullHeight <= 0) {
                fullHeight = getMeasuredHeight();
                maxScrollOffset = fullHeight - initialHeight;
            }
        }
        Logger.e(TAG, initialHeight + ",mFullHeight=" + fullHeight + "," + getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returning true keeps this view receiving the whole gesture once it has taken the
        // down event.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                Logger.e(TAG, "down");
                lastRawY = (int) (event.getRawY() + 0.5f);
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                Logger.e(TAG, "move");
                int currentRawY = (int) (event.getRawY() + 0.5f);
                // dy is positive when the finger moves up. With last 600 and current 580, dy is
                // 20, and if the parent consumes 15 the view scrolls itself by 5.
                int dy = lastRawY - currentRawY;
                lastRawY = currentRawY;
                // The shared consumed array is subtracted only when the parent reports that it
                // consumed something.
                if (dispatchNestedPreScroll(0, dy, consumed, offsetInWindow)) {
                    dy -= consumed[1];
                }
                Logger.e(TAG,"dy="+dy+",consumed[1]="+consumed[1]);
                // scrollBy goes through the scrollTo override, so the result stays within 0 to
                // maxScrollOffset.
                scrollBy(0, dy);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Ending the nested scroll lets the parent run its onStopNestedScroll.
                stopNestedScroll();
                break;
            }
        }
        return true;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Clamps y into 0 to maxScrollOffset. With a maximum of 400, a y of 450 becomes 400 and a
        // y of -10 becomes 0. Before the second measure pass the maximum is 0, so the view cannot
        // scroll.
        if (y > maxScrollOffset) {
            y = maxScrollOffset;
        }
        super.scrollTo(x, y < 0 ? 0 : y);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {

        Logger.e(TAG, "setNestedScrollingEnabled=" + enabled);
        helper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return helper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {

        Logger.e(TAG, "stopNestedScroll");
        helper.stopNestedScroll();
    }
}
