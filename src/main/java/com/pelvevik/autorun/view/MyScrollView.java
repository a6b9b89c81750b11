/*
 * Extends ScrollView with two mechanisms. One detects when scrolling starts and stops; the other
 * triggers load-more at the bottom. Touch down and up, seen in both onInterceptTouchEvent and
 * onTouchEvent, post messages to a Handler. Message 0 polls every 5 ms while the finger is down
 * until scrollY moves and then reports onScrolling. Message 1 polls every 15 ms after the finger
 * lifts until two samples match and then reports onScrollStopped. onScrollChanged fires the
 * load-more callback when the bottom is reached while idle, and loadState stays blocked until
 * setLoadFinished resets it.
 */
package com.pelvevik.autorun.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tools.Logger;

/**
 * 功能概述
 * 继承自ScrollView，增强了滚动监听和上拉加载功能，支持滚动状态检测和底部自动加载更多等功能。
 * <p>
 * 方法说明
 * void setLoadFinished(boolean isLoadFinished)：设置加载完成状态。
 * <p>
 * void setLoadMoreEnabled(boolean loadMoreEnabled)：启用或禁用加载更多功能。
 * <p>
 * void setFooter(View footer, OnLoadMoreListener listener)：设置底部视图并绑定加载监听器。
 * <p>
 * void setLoadMoreListener(OnLoadMoreListener listener)：单独设置加载监听器。
 * <p>
 * void setScrollListener(OnScrollChangedListener listener)：设置滚动监听器。
 * <p>
 * void setScrollStateListener(ScrollStateListener listener)：设置滚动状态监听器。
 * <p>
 * void cancelScrollChecks()：取消所有滚动检查任务。
 */

public class MyScrollView extends ScrollView {
    private static final String TAG = MyScrollView.class.getName();
    private OnScrollChangedListener scrollListener = null;
    private OnLoadMoreListener loadMoreListener = null;
    private View footerView;
    private TextView loadText;
    private ProgressBar loadProgress;
    private ScrollStateListener stateListener = null;
    /**
     * Once loadState is 2, load-more cannot fire again until setLoadFinished sets it back to 1.
     */
    private int loadState = 1;// 刷新状态，1为就绪状态 2为加载状态
    /**
     * onScrollChanged triggers only while this is false. setLoadFinished copies its argument here,
     * so passing true keeps load-more off until a later call with false.
     */
    private boolean loading = false;
    private boolean loadMoreEnabled = false;
    /**
     * The touch handlers set this flag, and the polling loops read it to decide whether to
     * reschedule.
     */
    private boolean fingerUp = false;


    /**
     * A Handler created with no Looper binds to the constructing thread's Looper, so the polling
     * runs on the UI thread alongside the touch handlers.
     */
    private Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                // With no state listener, a pending message does nothing and posts no follow-up,
                // which ends the loop.
                if (!hasStateListener()) return;

                int currentScrollY = getScrollY();
                switch (msg.what) {
                    case 0: // 滚动检测
                        // The first change from the scrollY captured at down reports onScrolling
                        // once and stops polling. Until then it re-checks every 5 ms while the
                        // finger is down.
                        if (lastScrollY != currentScrollY) {
                            if (stateListener != null) {
                                stateListener.onScrolling();
                            }
                        } else if (!fingerUp) {
                            // 手指未抬起，继续检测是否开始滚动
                            scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(0), 5);
                        }
                        break;
                    case 1: // 滚动停止处理
                        // Each change updates the snapshot and re-checks. After a lift at 100
                        // (down was at 40), the samples 100, 130 and 130 end with onScrollStopped.
                        // A lift without movement reports stopped at once.
                        if (lastScrollY != currentScrollY) {
                            lastScrollY = currentScrollY;
                            // 如果手指已抬起，继续滚动检测
                            if (fingerUp) {
                                scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(1), 15);
                            }
                        } else if (stateListener != null) {
                            stateListener.onScrollStopped();
                        }
                        break;
                }
            } catch (Exception e) {
                // A failure is printed and swallowed, and because nothing is reposted, that loop
                // ends.
                e.printStackTrace();
            }
        }
    };
    /**
     * The touch handlers and the Handler share this snapshot of scrollY.
     */
    private int lastScrollY;

    /**
     * 构造函数，初始化MyScrollView
     */
    public MyScrollView(Context context) {
        super(context);
        resetLoading();
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetLoading();
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        resetLoading();
    }

    /**
     * 初始化加载状态
     */
    private void resetLoading() {
        loading = false;
    }

    /**
     * A footer must contain load_text and load_progress, because onScrollChanged uses both without
     * null checks whenever footerView is set.
     */
    private void bindFooter(View footer) {
        footerView = footer;
        if (footer != null) {
            loadText = (TextView) footer.findViewById(R.id.load_text);
            loadProgress = (ProgressBar) footerView.findViewById(R.id.load_progress);
        }
    }

    /**
     * 滚动判断listener是否有效
     */
    private boolean hasStateListener() {
        return stateListener != null;
    }

    /**
     * 设置加载状态，为false时隐藏底部视图，并恢复为就绪状态
     */
    public void setLoadFinished(boolean isLoadFinished) {
        // Passing false also hides the footer. Either value resets loadState to 1.
        loading = isLoadFinished;
        if (footerView != null && !isLoadFinished) {
            footerView.setVisibility(View.GONE);
        }
        loadState = 1;
    }

    /**
     * 设置是否允许上拉加载更多
     */
    public void setLoadMoreEnabled(boolean loadMoreEnabled) {
        this.loadMoreEnabled = loadMoreEnabled;
    }

    public void setFooter(View footer, OnLoadMoreListener listener) {
        bindFooter(footer);
        loadMoreListener = listener;
    }

    /**
     * 设置加载监听器
     */
    public void setLoadMoreListener(OnLoadMoreListener listener) {
        // Drops any footer bound earlier. With no footer, reaching the bottom sets loadState to 2
        // and calls onLoadMore at once.
        setFooter(null, listener);
    }

    /**
     * 设置滚动监听器
     */
    public void setScrollListener(OnScrollChangedListener listener) {
        this.scrollListener = listener;
    }

    /**
     * 视图从窗口分离时取消掉滚动检测
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping every pending message keeps polling callbacks from running for a detached view.
        if (scrollHandler != null) {
            scrollHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 触摸事件拦截处理
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The same bookkeeping runs in onTouchEvent. Here it also catches down and up events that
        // a child goes on to handle.
        if (hasStateListener()) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    fingerUp = false;
                    // The down snapshot is what message 0 compares against.
                    lastScrollY = getScrollY();
                    // A new touch removes a pending stop check, so a stop is not reported in the
                    // middle of a gesture.
                    scrollHandler.removeMessages(1);
                    scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(0), 5);
                    break;
                case MotionEvent.ACTION_UP:
                    fingerUp = true;
                    // Lifting the finger ends start detection and begins stop polling.
                    scrollHandler.removeMessages(0);
                    scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(1), 5);
                    break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * 滚动变化回调，处理上拉加载逻辑
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged2();
        }
        // 判断滚动到底部且无其他刷新逻辑，开始加载更多
        if (loadMoreEnabled && loadMoreListener != null && loadState == 1 && !loading && ((getChildAt(0).getMeasuredHeight() <= getHeight() + getScrollY()))) {
            Logger.e(TAG, "滚动到底部");
            // loadState is set to 2 before the callback, so scroll events during the load do not
            // trigger it again.
            loadState = 2;
            if (footerView != null) {
                loadText.setText(R.string.pull_to_refresh_footer_refreshing_label);
                loadProgress.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.VISIBLE);
                // The footer is shown first. After 50 ms the pending polling is cleared, the view
                // jumps to the bottom so the footer is in view, and then onLoadMore runs.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancelScrollChecks();
                        MyScrollView.this.fullScroll(View.FOCUS_DOWN);
                        loadMoreListener.onLoadMore();
                    }
                }, 50);
            } else {
                // Without a footer, the callback runs at once.
                loadMoreListener.onLoadMore();
            }
        }
    }

    /**
     * 触摸事件处理
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This mirrors onInterceptTouchEvent for touches that reach the ScrollView itself.
        if (hasStateListener()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    fingerUp = false;
                    lastScrollY = getScrollY();
                    scrollHandler.removeMessages(1);
                    scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(0), 5);
                    break;
                case MotionEvent.ACTION_UP:
                    fingerUp = true;
                    scrollHandler.removeMessages(0);
                    scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(1), 5);
                    break;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * 加载监听器接口，定义加载更多时的回调方法
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * 滚动状态监听器，定义滚动状态变化时的回调方法
     */
    public interface ScrollStateListener {
        //滚动停止
        void onScrollStopped();

        //正在滚动
        void onScrolling();
    }

    /**
     * 滚动监听器接口
     */
    public interface OnScrollChangedListener {
        void onScrollChanged2();
    }

    /**
     * 设置滚动状态监听器
     */
    public void setScrollStateListener(ScrollStateListener listener) {
        // Setting null turns queued messages into no-ops and stops the touch handlers from
        // posting.
        stateListener = listener;
    }

    /**
     * 移除所有传递到滚动检测的消息，立即停止滚动监听
     */
    public void cancelScrollChecks() {
        // Removes both kinds of queued polling message, so nothing more is reported until the next
        // touch posts again.
        if (scrollHandler != null) {
            scrollHandler.removeCallbacksAndMessages(null);
        }
    }
}
