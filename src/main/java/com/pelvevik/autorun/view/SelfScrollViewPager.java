package com.pelvevik.autorun.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager over a fixed list of page views that can turn its pages by itself: while auto scroll is
 * on it moves to the next page every few seconds, back to the first after the last. A touch pauses
 * the turning until the finger is lifted.
 */
public class SelfScrollViewPager extends ViewPager {

	private static final long SCROLL_INTERVAL = 3000;

	private final List<View> pageViews = new ArrayList<View>();
	private int pageCount = 0;
	private boolean autoScroll = false;
	private boolean touching = false;

	private final Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			if (autoScroll && pageCount > 1) {
				if (!touching) {
					setCurrentItem((getCurrentItem() + 1) % pageCount, true);
				}
				postDelayed(this, SCROLL_INTERVAL);
			}
		}
	};

	public SelfScrollViewPager(Context context) {
		super(context);
	}

	public SelfScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the pages; count is how many of them are shown.
	 */
	public void setPageViews(List<View> views, int count) {
		pageViews.clear();
		if (views != null) {
			pageViews.addAll(views);
		}
		pageCount = Math.max(0, Math.min(count, pageViews.size()));
		setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pageCount;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = pageViews.get(position);
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	public void setViews(List<View> views, int count) {
		setPageViews(views, count);
	}

	/** Turns auto scrolling on or off. */
	public void setAutoScroll(boolean auto) {
		removeCallbacks(scrollTask);
		this.autoScroll = auto;
		if (auto) {
			postDelayed(scrollTask, SCROLL_INTERVAL);
		}
	}

	public void startAutoScroll(boolean start) {
		setAutoScroll(start);
	}

	public void stopAutoScroll(boolean stop) {
		setAutoScroll(!stop);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			touching = true;
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touching = false;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (autoScroll) {
			setAutoScroll(true);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(scrollTask);
		super.onDetachedFromWindow();
	}
}
