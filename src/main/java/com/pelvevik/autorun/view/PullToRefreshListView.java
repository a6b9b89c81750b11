package com.pelvevik.autorun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevik.autorun.R;

/**
 * ListView with pull-down refresh (a header shown while pulled at the top) and load-more (a footer
 * that asks for the next page once the last row is visible). The footer shows "no more data" after
 * setLoadEnd(true).
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private FrameLayout headerView;
	private LinearLayout footerView;
	private ProgressBar footerProgress;
	private TextView footerText;
	private int headerHeight;

	private boolean refreshEnabled = true;
	private boolean loadMoreEnabled = false;
	private boolean refreshing = false;
	private boolean loadingMore = false;
	private boolean loadEnd = false;
	private boolean pulling = false;
	private float lastY;

	private OnRefreshListener refreshListener;
	private OnLoadMoreListener loadMoreListener;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		headerHeight = (int) (50 * density);
		int progressSize = (int) (30 * density);

		// The header wraps a fixed-height indicator; its top padding (from -headerHeight, hidden,
		// upwards) sets how much of it shows.
		headerView = new FrameLayout(context);
		FrameLayout indicator = new FrameLayout(context);
		indicator.addView(new ProgressBar(context), new FrameLayout.LayoutParams(progressSize, progressSize, Gravity.CENTER));
		headerView.addView(indicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, headerHeight));
		headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		headerView.setPadding(0, -headerHeight, 0, 0);
		addHeaderView(headerView, null, false);

		footerView = new LinearLayout(context);
		footerView.setGravity(Gravity.CENTER);
		footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		footerProgress = new ProgressBar(context);
		footerView.addView(footerProgress, new LinearLayout.LayoutParams(progressSize, progressSize));
		footerText = new TextView(context);
		footerText.setText(R.string.frp_list_no_more_data);
		footerView.addView(footerText);
		addFooterView(footerView, null, false);
		updateFooter();

		super.setOnScrollListener(this);
	}

	private void setHeaderPadding(int top) {
		headerView.setPadding(0, top, 0, 0);
	}

	private void updateFooter() {
		if (!loadMoreEnabled && !loadEnd) {
			// Row of height 0: nothing in it and no minimum height.
			footerView.setMinimumHeight(0);
			footerProgress.setVisibility(GONE);
			footerText.setVisibility(GONE);
			return;
		}
		footerView.setMinimumHeight(headerHeight);
		footerProgress.setVisibility(loadEnd ? GONE : VISIBLE);
		footerText.setVisibility(loadEnd ? VISIBLE : GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshEnabled && !refreshing) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastY = ev.getY();
					pulling = false;
					break;
				case MotionEvent.ACTION_MOVE: {
					float dy = ev.getY() - lastY;
					boolean atTop = getFirstVisiblePosition() == 0
							&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
					if (atTop && dy > 0) {
						pulling = true;
						// Half the finger distance, at most one header height past fully shown.
						setHeaderPadding(Math.min(-headerHeight + (int) (dy / 2), headerHeight));
					} else if (pulling) {
						pulling = false;
						setHeaderPadding(-headerHeight);
					}
				}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (pulling) {
						pulling = false;
						if (headerView.getPaddingTop() >= 0) {
							startRefresh();
						} else {
							setHeaderPadding(-headerHeight);
						}
						// Swallows the release so it does not click the row under the finger.
						ev.setAction(MotionEvent.ACTION_CANCEL);
					}
					break;
			}
		}
		return super.onTouchEvent(ev);
	}

	private void startRefresh() {
		refreshing = true;
		setHeaderPadding(0);
		setSelection(0);
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The footer row is visible: ask for the next page once.
		if (loadMoreEnabled && !loadEnd && !loadingMore && !refreshing && visibleItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount
				&& totalItemCount > getHeaderViewsCount() + getFooterViewsCount()) {
			loadingMore = true;
			if (loadMoreListener != null) {
				loadMoreListener.onLoadMore();
			}
		}
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.refreshListener = listener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		this.loadMoreListener = listener;
	}

	/** Load-more footer on or off. */
	public void setLoadMoreEnabled(boolean enabled) {
		this.loadMoreEnabled = enabled;
		updateFooter();
	}

	/**
	 * Ends a load-more round. true: no more pages, the footer says so and asks for no more;
	 * false: the footer is ready to load the next page.
	 */
	public void setLoadEnd(boolean end) {
		this.loadingMore = false;
		this.loadEnd = end;
		updateFooter();
	}

	public void setNoMoreData(boolean noMore) {
		setLoadEnd(noMore);
	}

	/**
	 * Ends a refresh round and hides the header. The flag keeps pull-down refresh allowed when
	 * true; false only ends the round (pulling stays as it was).
	 */
	public void setRefreshFinished(boolean enableRefresh) {
		this.refreshing = false;
		this.loadingMore = false;
		setHeaderPadding(-headerHeight);
		if (enableRefresh) {
			this.refreshEnabled = true;
		}
	}

	public void setRefreshEnabled(boolean enabled) {
		setRefreshFinished(enabled);
	}

	/** true shows the header and refreshes at once; false ends a refresh that is showing. */
	public void setRefreshing(boolean refresh) {
		if (refresh) {
			startRefresh();
		} else {
			setRefreshFinished(false);
		}
	}

	public void setAutoRefresh(boolean autoRefresh) {
		setRefreshing(autoRefresh);
	}
}
