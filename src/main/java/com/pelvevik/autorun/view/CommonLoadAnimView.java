/*
 * Overlay that shows one of three states over its area: a loading animation, an empty message
 * (text or image), or a failure layout that can take a retry click. The constructor stores the
 * context, inflates the state layout directly into this frame and looks up the child views. Each
 * show method makes the frame visible and hides the other children, while the hide methods make
 * the whole frame invisible. The loading AnimationDrawable is taken from the loading image's
 * background on first use and cached for later starts and stops.
 */
package com.pelvevik.autorun.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;

public class CommonLoadAnimView extends FrameLayout {
	private ImageView loadingImageView;
	private ImageView emptyImageView;
	private ImageView failImageView;
	private TextView emptyTextView;
	private View failView;//点击加载失败布局
	private Context context;
	/**
	 * Stays null until a showLoading variant first reads the loading image's background;
	 * hideLoading stops it only once it exists.
	 */
	private AnimationDrawable loadingAnimation = null;
	private FrameLayout container;

	public interface LoadStateListener {
	}

	public CommonLoadAnimView(Context context) {
		super(context);
		init(context);
	}

	public CommonLoadAnimView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CommonLoadAnimView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * 初始化xml到当前view
	 */
	private void inflateLayout() {
		try {
			LayoutInflater factory = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot true adds the layout's children into this frame, so findViews can find
			// them with findViewById on this view.
			factory.inflate(R.layout.load_data_view_layout, this, true);
			findViews();
		} catch (Exception e) {
			// On failure the child fields stay null; some show and hide methods check them before
			// use.
			e.printStackTrace();
		}
	}

	/**
	 * init初始化
	 * 初始化各子view,寻找控件
	 *
	 * @param context context
	 */
	private void init(Context context) {
		// Stored before inflateLayout, which reads this field to get the inflater.
		this.context = context;
		inflateLayout();
		// Default backdrop, which showLoadingWithBackground and showLoadingTransparent replace.
		setBackgroundColor(getResources().getColor(R.color.common_fragment_bg_color));
	}

	/**
	 * 找到子控件
	 */
	private void findViews() {
		try {
			loadingImageView = (ImageView) findViewById(R.id.common_loading);
			failView = findViewById(R.id.loadFailView);
			failImageView = (ImageView) findViewById(R.id.loadFailImageView);
			emptyTextView = (TextView) findViewById(R.id.common_loadnothingTextView);
			emptyImageView = (ImageView) findViewById(R.id.common_loadnothingImageView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置
	 * 重试监听器,
	 */
	public void setRetryListener(View.OnClickListener onClickListener) {
		try {
			// If inflation or lookup failed, failView is null; the resulting exception is printed
			// and no listener is set.
			failView.setOnClickListener(onClickListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 隐藏失败 View
	 */
	public void hideFailView(){
		// Hides the whole frame, so every child disappears with it regardless of its own
		// visibility.
		this.setVisibility(INVISIBLE);
		if (failView != null) {
			failView.setVisibility(INVISIBLE);
		}
	}

	public void hideEmptyView() {
		this.setVisibility(INVISIBLE);
		if (emptyTextView != null) {
			emptyTextView.setVisibility(INVISIBLE);
		}
		if (emptyImageView != null) {
			emptyImageView.setVisibility(INVISIBLE);
		}
	}

	public void setEmptyClickListener(View.OnClickListener listener) {
		try {
			// The same listener serves both empty views, so a tap on either the text or the image
			// triggers it.
			emptyTextView.setOnClickListener(listener);
			emptyImageView.setOnClickListener(listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示失败 View
	 */
	public void showFailView() {
		this.setVisibility(VISIBLE);
		// Only failView is checked here; the other three children are hidden so the failure layout
		// is the only state shown.
		if (failView != null) {
			failView.setVisibility(VISIBLE);
			emptyTextView.setVisibility(INVISIBLE);
			emptyImageView.setVisibility(INVISIBLE);
			loadingImageView.setVisibility(INVISIBLE);
		}
	}

	public void showEmpty() {
		// Shows the default empty image through the image variant.
		showEmptyWithImage(R.drawable.load_common_nothing_img);
	}

	public void showEmptyWithImage(int drawableId) {
		this.setVisibility(VISIBLE);
		// Only emptyImageView is checked before the other children are touched.
		if (emptyImageView != null) {
			failView.setVisibility(INVISIBLE);
			loadingImageView.setVisibility(INVISIBLE);
			emptyTextView.setVisibility(INVISIBLE);
			emptyImageView.setImageResource(drawableId);
			emptyImageView.setVisibility(VISIBLE);
		}
	}

	public void showDataEmpty() {
		// Shows a string resource through the text variant rather than the image.
		showEmptyText(getResources().getString(R.string.data_is_empty));
	}

	public void showEmptyText(String text) {
		this.setVisibility(VISIBLE);
		if (emptyTextView != null) {
			failView.setVisibility(INVISIBLE);
			loadingImageView.setVisibility(INVISIBLE);
			emptyImageView.setVisibility(INVISIBLE);
			emptyTextView.setText(text);
			emptyTextView.setVisibility(VISIBLE);
		}
	}

	/**
	 * 显示加载中动画
	 */
	public void showLoading(){
		try {
			this.setVisibility(VISIBLE);
			// Read once and cached. If the background is not an AnimationDrawable, the cast throws
			// and the catch below prints it, leaving the frame visible with no state switched.
			if (null == loadingAnimation) {
				loadingAnimation = (AnimationDrawable) loadingImageView.getBackground(); // init loading animation
			}
			// A null background leaves the field null, so the frame shows but the children keep
			// their previous visibility.
			if (loadingAnimation != null) {
				failView.setVisibility(INVISIBLE);
				emptyTextView.setVisibility(INVISIBLE);
				emptyImageView.setVisibility(INVISIBLE);
				loadingImageView.setVisibility(VISIBLE);
				loadingAnimation.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showLoadingWithBackground(int color) {
		try {
			this.setVisibility(VISIBLE);
			if (null == loadingAnimation) {
				loadingAnimation = (AnimationDrawable) loadingImageView.getBackground(); // init loading animation
			}
			if (loadingAnimation != null) {
				failView.setVisibility(INVISIBLE);
				emptyTextView.setVisibility(INVISIBLE);
				emptyImageView.setVisibility(INVISIBLE);
				loadingImageView.setVisibility(VISIBLE);
				loadingAnimation.start();
			}
			// Applied even when no animation was found.
			setBackgroundColor(color);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showLoadingTransparent(boolean transparent) {
		try {
			this.setVisibility(VISIBLE);
			if (null == loadingAnimation) {
				loadingAnimation = (AnimationDrawable) loadingImageView.getBackground(); // init loading animation
			}
			if (loadingAnimation != null) {
				failView.setVisibility(INVISIBLE);
				emptyTextView.setVisibility(INVISIBLE);
				emptyImageView.setVisibility(INVISIBLE);
				loadingImageView.setVisibility(VISIBLE);
				loadingAnimation.start();
			}
			// true picks the transparent color resource, and false restores the default backdrop
			// set in init.
			setBackgroundColor(transparent ? getResources().getColor(R.color.transparent_color)
							: getResources().getColor(R.color.common_fragment_bg_color));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 隐藏加载view
	 */
	public void hideLoading() {
		this.setVisibility(INVISIBLE);
		// If no loading call ever ran, there is nothing to stop and the loading image keeps its
		// visibility; the frame itself is hidden either way.
		if (loadingAnimation != null) {
			loadingAnimation.stop();
			loadingImageView.setVisibility(INVISIBLE);
		}
	}

	// Other names the callers use for the methods above.
	public void setOnRetryListener(View.OnClickListener l) { setRetryListener(l); }
	public void setOnRetryClickListener(View.OnClickListener l) { setRetryListener(l); }
	public void setOnReloadClickListener(View.OnClickListener l) { setRetryListener(l); }
	public void setReloadListener(View.OnClickListener l) { setRetryListener(l); }
	public void showFail() { showFailView(); }
	public void showLoadFail() { showFailView(); }
	public void showLoadFailed() { showFailView(); }
	public void showNoData() { showEmpty(); }
	public void startLoading() { showLoading(); }
	/**
	 * Overload of showLoading that takes the transparency flag.
	 */
	public void showLoading(boolean transparent) { showLoadingTransparent(transparent); }
	public void setLoadingTransparent(boolean transparent) { showLoadingTransparent(transparent); }
	public void stopLoading() { hideLoading(); }
	public void hideLoadView() { hideLoading(); }
	/**
	 * Hides the whole overlay through hideLoading.
	 */
	public void showContent() { hideLoading(); }
}
