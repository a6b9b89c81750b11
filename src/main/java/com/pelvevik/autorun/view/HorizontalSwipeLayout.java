package com.pelvevik.autorun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Frame that turns a horizontal fling over its content into "next" (right to left) or "previous"
 * (left to right). Vertical moves and taps go on to the children.
 */
public class HorizontalSwipeLayout extends FrameLayout {

	public interface SwipeListener {
		void onSwipeNext();

		void onSwipePrevious();
	}

	private SwipeListener swipeListener;
	private boolean swipeEnabled = true;
	private GestureDetector gestureDetector;
	private int touchSlop;
	private float downX;
	private float downY;

	public HorizontalSwipeLayout(Context context) {
		super(context);
		init(context);
	}

	public HorizontalSwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HorizontalSwipeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null || e2 == null || swipeListener == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > touchSlop * 3) {
					if (dx < 0) {
						swipeListener.onSwipeNext();
					} else {
						swipeListener.onSwipePrevious();
					}
					return true;
				}
				return false;
			}
		});
	}

	public void setSwipeListener(SwipeListener listener) {
		this.swipeListener = listener;
	}

	/**
	 * On (the detail turns it on while its gesture help shows or a swipe's load runs, off after
	 * each load): a move more across than down is taken over at the touch slop. Off: only once it
	 * is clearly a swipe (three times the slop), so the sideways drift of taps and pulls stays with
	 * the content. A fling switches either way.
	 */
	public void setSwipeEnabled(boolean enabled) {
		this.swipeEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				gestureDetector.onTouchEvent(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - downX);
				float dy = Math.abs(ev.getY() - downY);
				// Takes the gesture over once it is clearly horizontal.
				if (dx > (swipeEnabled ? touchSlop : touchSlop * 3) && dx > dy) {
					return true;
				}
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
