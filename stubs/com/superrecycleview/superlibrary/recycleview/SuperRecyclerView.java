// Stand-in for the SuperRecyclerView library's list view (com.superrecycleview.superlibrary.recycleview.SuperRecyclerView).
// A RecyclerView with pull-down refresh (a header row that grows while the list is pulled down at its top) and
// load-more (a footer row shown when the list comes to rest at its end). The header and footer rows live in the
// SuperBaseAdapter adapter.
package com.superrecycleview.superlibrary.recycleview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter;

public class SuperRecyclerView extends RecyclerView {

    /** Refresh and load-more callbacks. */
    public interface LoadingListener {
        void onRefresh();

        /** Load the next page. */
        void onLoadMore();
    }

    private static final float DRAG_RATE = 2f;

    private boolean refreshEnabled = true;
    private boolean loadMoreEnabled = true;
    private boolean refreshing = false;
    private boolean loadingMore = false;
    private int refreshProgressStyle;
    private int loadingMoreProgressStyle;
    private LoadingListener listener;

    private final int indicatorHeight;
    private LinearLayout refreshHeader;
    private FrameLayout headerContent;
    private FrameLayout loadMoreFooter;
    private float lastY = -1;

    public SuperRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuperRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        indicatorHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
        int progressSize = indicatorHeight * 3 / 5;

        refreshHeader = new LinearLayout(context);
        refreshHeader.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerContent = new FrameLayout(context);
        headerContent.addView(new ProgressBar(context), new FrameLayout.LayoutParams(progressSize, progressSize, Gravity.CENTER));
        refreshHeader.addView(headerContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        loadMoreFooter = new FrameLayout(context);
        loadMoreFooter.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, indicatorHeight));
        loadMoreFooter.addView(new ProgressBar(context), new FrameLayout.LayoutParams(progressSize, progressSize, Gravity.CENTER));
        loadMoreFooter.setVisibility(GONE);
    }

    public LinearLayout getRefreshHeader() {
        return refreshHeader;
    }

    public FrameLayout getLoadMoreFooter() {
        return loadMoreFooter;
    }

    public boolean isLoadMoreEnabled() {
        return loadMoreEnabled;
    }

    /** Pull-down refresh on or off. */
    public void setRefreshEnabled(boolean enabled) {
        this.refreshEnabled = enabled;
        if (!enabled && !refreshing) {
            setHeaderHeight(0);
        }
    }

    /** Load-more on or off; the footer row exists only while it is on. */
    public void setLoadMoreEnabled(boolean enabled) {
        if (this.loadMoreEnabled != enabled) {
            this.loadMoreEnabled = enabled;
            if (getAdapter() != null) {
                getAdapter().notifyDataSetChanged();
            }
        }
    }

    public void setLoadingListener(LoadingListener listener) {
        this.listener = listener;
    }

    /** Refresh indicator style; this stand-in always shows a plain spinner. */
    public void setRefreshProgressStyle(int style) {
        this.refreshProgressStyle = style;
    }

    /** Load-more indicator style; this stand-in always shows a plain spinner. */
    public void setLoadingMoreProgressStyle(int style) {
        this.loadingMoreProgressStyle = style;
    }

    /** Ends a refresh or a load-more round and hides its indicator. */
    public void completeRefresh() {
        refreshing = false;
        loadingMore = false;
        setHeaderHeight(0);
        loadMoreFooter.setVisibility(GONE);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        if (old instanceof SuperBaseAdapter) {
            ((SuperBaseAdapter) old).setHost(null);
        }
        if (adapter instanceof SuperBaseAdapter) {
            ((SuperBaseAdapter) adapter).setHost(this);
        }
        super.setAdapter(adapter);
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        if (getAdapter() instanceof SuperBaseAdapter) {
            ((SuperBaseAdapter) getAdapter()).applySpanLookup(layout);
        }
    }

    private void setHeaderHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContent.getLayoutParams();
        lp.height = Math.max(0, height);
        headerContent.setLayoutParams(lp);
    }

    private int getHeaderHeight() {
        return headerContent.getLayoutParams().height;
    }

    /** The header row is on screen at the very top. */
    private boolean isOnTop() {
        return refreshHeader.getParent() != null && refreshHeader.getTop() >= 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (lastY == -1) {
            lastY = e.getRawY();
        }
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = e.getRawY();
                break;
            case MotionEvent.ACTION_MOVE: {
                float deltaY = e.getRawY() - lastY;
                lastY = e.getRawY();
                if (refreshEnabled && !refreshing && isOnTop() && (deltaY > 0 || getHeaderHeight() > 0)) {
                    setHeaderHeight(getHeaderHeight() + (int) (deltaY / DRAG_RATE));
                    if (getHeaderHeight() > 0) {
                        return false;
                    }
                }
            }
                break;
            default:
                lastY = -1;
                if (refreshEnabled && !refreshing && getHeaderHeight() > 0) {
                    if (getHeaderHeight() >= indicatorHeight) {
                        refreshing = true;
                        setHeaderHeight(indicatorHeight);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(e);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || listener == null || !loadMoreEnabled || loadingMore || refreshing) {
            return;
        }
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null || getAdapter() == null) {
            return;
        }
        int lastVisible = -1;
        if (layoutManager instanceof LinearLayoutManager) {
            // GridLayoutManager is a LinearLayoutManager too.
            lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] last = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            for (int p : last) {
                lastVisible = Math.max(lastVisible, p);
            }
        }
        // The footer row is the last position; showing it, or the item before it, asks for more.
        int itemCount = getAdapter().getItemCount();
        if (lastVisible >= itemCount - 2 && itemCount > 2 && layoutManager.getItemCount() > layoutManager.getChildCount()) {
            loadingMore = true;
            loadMoreFooter.setVisibility(VISIBLE);
            listener.onLoadMore();
        }
    }
}
