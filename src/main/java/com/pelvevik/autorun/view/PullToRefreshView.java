package com.pelvevik.autorun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Vertical layout around one scrollable child. Pulling the child down past its top shows a header
 * and, on release far enough, refreshes; pulling it up past its bottom does the same with a footer.
 * The refresh stays shown until onRefreshComplete.
 */
public class PullToRefreshView extends LinearLayout {

	/** Pull state: idle, being pulled down, being pulled up, refreshing. */
	private static final int STATE_IDLE = 0;
	private static final int STATE_PULL_DOWN = 1;
	private static final int STATE_PULL_UP = 2;
	private static final int STATE_REFRESHING = 3;

	public interface OnRefreshListener {
		/** Called for a pull-down (header) refresh; by default the same as onRefresh. */
		default void onHeaderRefresh(PullToRefreshView view) {
			onRefresh(view);
		}

		/** Called for a pull-up (footer) refresh, and for a header refresh not handled above. */
		default void onRefresh(PullToRefreshView view) {
		}
	}

	private View headerView;
	private View footerView;
	private int headerHeight;
	private boolean headerEnabled = true;
	private boolean footerEnabled = true;
	private int state = STATE_IDLE;
	private float downY;
	private float lastY;
	private int touchSlop;
	private OnRefreshListener listener;

	public PullToRefreshView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
		headerView = createIndicator(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		params.topMargin = -headerHeight;
		addView(headerView, 0, params);
	}

	private View createIndicator(Context context) {
		FrameLayout frame = new FrameLayout(context);
		ProgressBar progressBar = new ProgressBar(context);
		int size = headerHeight * 3 / 5;
		frame.addView(progressBar, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
		return frame;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (footerView == null) {
			footerView = createIndicator(getContext());
			// Shown only while pulled up, so a wrap_content layout does not keep its space.
			footerView.setVisibility(GONE);
			addView(footerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
		}
	}

	/** The scrollable child between header and footer. */
	private View getContentView() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != headerView && child != footerView) {
				return child;
			}
		}
		return null;
	}

	private void setHeaderTopMargin(int topMargin) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerView.getLayoutParams();
		params.topMargin = topMargin;
		headerView.setLayoutParams(params);
	}

	private int getHeaderTopMargin() {
		return ((LinearLayout.LayoutParams) headerView.getLayoutParams()).topMargin;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (state == STATE_REFRESHING) {
			return false;
		}
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = e.getRawY();
				lastY = downY;
				break;
			case MotionEvent.ACTION_MOVE:
				return startPull(e);
		}
		return false;
	}

	/** Starts a pull once the finger has moved past the touch slop towards an end the content cannot scroll past. */
	private boolean startPull(MotionEvent e) {
		float dy = e.getRawY() - downY;
		View content = getContentView();
		if (content == null) {
			return false;
		}
		if (dy > touchSlop && headerEnabled && !content.canScrollVertically(-1)) {
			state = STATE_PULL_DOWN;
			lastY = e.getRawY();
			return true;
		}
		if (dy < -touchSlop && footerEnabled && !content.canScrollVertically(1)) {
			state = STATE_PULL_UP;
			lastY = e.getRawY();
			if (footerView != null) {
				footerView.setVisibility(VISIBLE);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (state == STATE_REFRESHING) {
			return true;
		}
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// No child took the touch, so the whole gesture comes here without onInterceptTouchEvent.
				downY = e.getRawY();
				lastY = downY;
				break;
			case MotionEvent.ACTION_MOVE: {
				if (state == STATE_IDLE) {
					startPull(e);
					break;
				}
				float dy = e.getRawY() - lastY;
				lastY = e.getRawY();
				// Half the finger distance, so the pull feels elastic.
				int margin = getHeaderTopMargin() + (int) (dy / 2);
				if (state == STATE_PULL_DOWN) {
					setHeaderTopMargin(Math.max(-headerHeight, Math.min(margin, headerHeight)));
				} else if (state == STATE_PULL_UP) {
					setHeaderTopMargin(Math.min(-headerHeight, Math.max(margin, -headerHeight * 3)));
				}
			}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				int margin = getHeaderTopMargin();
				if (state == STATE_PULL_DOWN && margin >= 0) {
					state = STATE_REFRESHING;
					setHeaderTopMargin(0);
					if (listener != null) {
						listener.onHeaderRefresh(this);
					}
				} else if (state == STATE_PULL_UP && margin <= -headerHeight * 2) {
					state = STATE_REFRESHING;
					setHeaderTopMargin(-headerHeight * 2);
					if (listener != null) {
						listener.onRefresh(this);
					}
				} else {
					onRefreshComplete();
				}
			}
				break;
		}
		return true;
	}

	/** Ends a header or footer refresh and hides the indicator. */
	public void onRefreshComplete() {
		state = STATE_IDLE;
		setHeaderTopMargin(-headerHeight);
		if (footerView != null) {
			footerView.setVisibility(GONE);
		}
	}

	public void onHeaderRefreshComplete() {
		onRefreshComplete();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setOnHeaderRefreshListener(OnRefreshListener listener) {
		setOnRefreshListener(listener);
	}

	/** Pull-down (header) refresh on or off. */
	public void setHeaderEnabled(boolean enabled) {
		this.headerEnabled = enabled;
	}

	public void setRefreshEnabled(boolean enabled) {
		setHeaderEnabled(enabled);
	}

	public void setPullDownEnabled(boolean enabled) {
		setHeaderEnabled(enabled);
	}

	/** Pull-up (footer) refresh on or off. */
	public void setFooterEnabled(boolean enabled) {
		this.footerEnabled = enabled;
	}

	public void setLoadMoreEnabled(boolean enabled) {
		setFooterEnabled(enabled);
	}

	public void setPullUpEnabled(boolean enabled) {
		setFooterEnabled(enabled);
	}
}
