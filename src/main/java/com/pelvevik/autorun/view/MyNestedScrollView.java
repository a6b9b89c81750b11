/*
 * Extends the support NestedScrollView so that, when it receives a nested pre-scroll, it moves
 * itself according to where the target sits relative to it in the window. It also takes over
 * pre-fling handling with its own room check. Its typed onStartNestedScroll returns false for
 * every call. fitToHeight sizes another view to this view's height once the first layout is known.
 */
package com.pelvevik.autorun.view;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import android.support.annotation.NonNull;

/**
 * 在子View滚动前按其相对位置消耗纵向位移，并自行处理惯性滑动的NestedScrollView
 */

public class MyNestedScrollView extends NestedScrollView {

    public MyNestedScrollView(Context context) {
        super(context);
    }

    public MyNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * canFling is true when there is room in the fling direction. At scrollY 0 with velocity -500,
     * it is false. The fling is offered to the parent first, and only if the parent does not
     * consume it does this view fling itself. The return value is canFling whatever the parent
     * did.
     */
    private boolean handleFling(int velocityY) {
        boolean canFling = (getScrollY() > 0 || velocityY > 0) &&
                (getScrollY() < getScrollRange() || velocityY < 0);

        // 如果父容器不处理，则自己处理
        if (!dispatchNestedPreFling(0, velocityY)) {
            dispatchNestedFling(0, velocityY, canFling);
            if (canFling) {
                fling(velocityY);
            }
        }

        return canFling;
    }

    /**
     * Scroll range is the first child's height minus the inner height. A child of 2000 in a 900
     * view with 50 padding at top and bottom gives 1200. It is 0 when there is no child or the
     * child fits.
     */
    private int getScrollRange() {
        return getChildCount() > 0 ?
                Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop())) :
                0;
    }

    /**
     * 将view的高度设为与本视图相同
     */
    public void fitToHeight(final View view) {
        // Waits for a global layout so that getHeight is final, then runs once. The view receives
        // LinearLayout.LayoutParams, so it is expected to sit inside a LinearLayout.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getHeight());
                view.setLayoutParams(params);
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // The vertical velocity is truncated to an int before the room check.
        return handleFling((int) velocityY);
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {

        // 获取子view与父view的位置关系
        int[] location0 = new int[2];
        target.getLocationInWindow(location0);
        int[] location1 = new int[2];
        getLocationInWindow(location1);

        // Compares the target's window Y with this view's. With the target at 400 and this view at
        // 100, the difference is 300, so a dy of 20 scrolls this view by 20 and consumes all of
        // it.
        boolean hiddenTop = dy > 0 && location0[1] - location1[1] > 0;
        boolean showTop = dy < 0 && location0[1] - location1[1] < 0;

        if (hiddenTop || showTop) {
            scrollBy(0, dy);
            consumed[1] = dy;
        }

    }

    @Override
    public boolean onStartNestedScroll(@NonNull View child, @NonNull View target, int axes, int type) {
        return false;
    }
}
