/*
 * Makes a vertical LinearLayout a nested-scrolling parent that collapses the area above the view
 * with id subMenuLay. That view's top, read after the first layout, becomes imageHeight, and the
 * parent's own scroll is clamped between 0 and that height. A nested scroll is accepted only when
 * the listener reports the inner content at its bottom while not fully collapsed, or at its top
 * while not fully expanded. After that, each pre-scroll moves this parent and consumes the whole
 * delta. Scroll changes go back to the same listener together with a three-quarter threshold flag,
 * and flings are never consumed.
 */
package com.pelvevik.autorun.view;

import android.content.Context;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.NestedScrollingParentHelper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tools.Logger;

public class MyNestedScrollParent extends LinearLayout implements NestedScrollingParent {

    private final String TAG = MyNestedScrollParent.class.getSimpleName();
    private NestedScrollingParentHelper helper;
    /**
     * imageHeight is the top offset of subMenuLay after the first layout. Until then it is 0, so
     * scrollTo pins the scroll at 0.
     */
    private int imageHeight;
    private ScrollBoundaryListener scrollListener;

    public MyNestedScrollParent(Context context) {
        super(context);
        init();
    }

    public MyNestedScrollParent(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyNestedScrollParent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        // The helper records the axes accepted in onNestedScrollAccepted for getNestedScrollAxes.
        helper = new NestedScrollingParentHelper(this);

    }

    public void setScrollListener(ScrollBoundaryListener listener) {
        this.scrollListener = listener;
    }

    // --- 嵌套滚动支持 ---

    @Override
    public int getNestedScrollAxes() {

        return helper.getNestedScrollAxes();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain a view with id subMenuLay, because the lookup result is
        // used directly.
        final View subMenu = findViewById(R.id.subMenuLay);
        subMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself after its first callback, so imageHeight is read
                // from that one layout. If the top was 0 then, imageHeight stays 0.
                if (imageHeight <= 0) {
                    imageHeight = subMenu.getTop();
                }
                subMenu.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override

    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {

        // Returning false leaves every fling to the child.
        return false;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        Logger.e(TAG, "dy=" + dy + "," + getScrollY());
        // Collapse while the finger pushes up and the header is not fully hidden. Expand while the
        // finger pulls down and the target is at its own top. The whole dy is reported consumed
        // even when the clamp moves less: with imageHeight 300, scrollY 290 and dy 20, it consumes
        // 20 and stops at 300.
        boolean scrollingUp = dy > 0 && getScrollY() < imageHeight;
        boolean scrollingDown = dy < 0 && target.getScrollY() <= 0;
        if (scrollingUp || scrollingDown) {
            consumed[1] = dy;
            scrollBy(0, dy);
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {

    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int nestedScrollAxes) {
        Logger.e(TAG, "onNestedScrollAcceptedchild:" + child + ",target:" + target + ",nestedScrollAxes:" + nestedScrollAxes);
        helper.onNestedScrollAccepted(child, target, nestedScrollAxes);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        Logger.e(TAG, "onScrollChanged:" + y + ",mImgHeight=" + imageHeight);
        if (scrollListener != null) {
            Logger.e(TAG, "onScrollChanged call");
            // Integer arithmetic: an imageHeight of 300 gives 225, so the flag is true from y 225
            // upward.
            scrollListener.onScrollPosition(x, y, y >= imageHeight * 3/4);
        }
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        Logger.e(TAG, "onStartNestedScroll child:" + child + ",target:" + target + ",nestedScrollAxes:" + nestedScrollAxes);
        if (scrollListener != null) {
            boolean atBottom = scrollListener.isAtBottom();
            Logger.e(TAG, "bottom=" + atBottom);
            boolean atTop = scrollListener.isAtTop();
            Logger.e(TAG, "top=" + atTop + "," + getScrollY());
            // Accepts when at the content's bottom with collapse room left, or at its top with
            // expand room left. Without a listener, it always declines.
            if ((atBottom && getScrollY() < imageHeight) || (atTop && getScrollY() > 0)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStopNestedScroll(View child) {
        Logger.e(TAG, "onStopNestedScroll");
        helper.onStopNestedScroll(child);
    }

    @Override
    public void scrollTo(int x, int y) {
        // Clamps the scroll into 0 to imageHeight. Values outside that range are pinned to the
        // nearer end.
        if (y > imageHeight) y = imageHeight;
        super.scrollTo(x, y < 0 ? 0 : y);
    }

    // --- 滚动边界的监听接口 ---

    public interface ScrollBoundaryListener {

        /**
         * 滚动位置变化，第三个参数表示是否已滚动超过图片高度的3/4
         */
        void onScrollPosition(int l, int t, boolean isReach3Over4);

        /**
         * 内容列表是否到底部
         */
        boolean isAtBottom();

        /**
         * 内容列表是否到顶部
         */
        boolean isAtTop();
    }
}
