/*
 * Turns touches on a full-screen overlay into mouse, multi-touch and key commands sent through an
 * ILGPlayer. The caller sets the mode, then setViewDimension builds the child views for that mode:
 * in MouseMode, a transparent ImeInputView covering the view, a cursor image, a hidden tool bar, a
 * settings button, and a timer that hides the cursor after five idle seconds. onSizeChanged
 * centres panelRect through setPanelSize, and every touch path measures coordinates against that
 * rectangle, rotating them when not landscape before sending. A showing TouchInterceptor swallows
 * a touch by dismissing itself, and release stops the VR view and the cursor timer.
 */
package com.pelvevik.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.lgplayer.ILGPlayer;
import com.pelvevik.utils.AppInitializer;
import com.myt.zeus.R;

import java.util.Timer;
import java.util.TimerTask;

public class ControlView extends RelativeLayout implements View.OnTouchListener {

	private static final String TAG = ControlView.class.getName();

	// system
	private AudioManager audioManager = null;

	private Context context = null;

	/**
	 * Set by both setViewDimension and onSizeChanged; setPanelSize centres the panel inside these,
	 * and transformY mirrors against viewWidth.
	 */
	private int viewWidth = 0;

	private int viewHeight = 0;

	private int panelWidth = 0;

	private int panelHeight = 0;

	private ImageView cursorView = null;

	private ImeInputView inputPanel = null;

	/**
	 * Remembered so that a cursor rebuilt by setupViews starts with the requested visibility;
	 * moveCursor does nothing while it is false.
	 */
	private boolean cursorVisible = false;

	// service for sending commands
	private ILGPlayer player = null;

	private boolean sendEnabled = false;

	private VrView vrView = null;

	private Timer cursorTimer = null;

	/**
	 * Written on the UI side by markActivity and read and reset by cursorTask on the Timer thread;
	 * the five-second idle check is measured from it.
	 */
	private long lastCursorUpdate = 0;

	private ImageButton settingsButton = null;

	private LinearLayout barLayout = null;

	public void setSupportMultiTouch(boolean supportMultiTouch) {
		this.supportMultiTouch = supportMultiTouch;
		Logger.e(TAG, "setSupportMultiTouch isSupportMultiTouch="
				+ supportMultiTouch);
	}

	private boolean supportMultiTouch = false;
	/**
	 * Stamped at the start of every onTouch and onTouchEvent call, before the interceptor check,
	 * so even swallowed touches count.
	 */
	private long lastTouchTime = 0;
	
	/**
	 * When false, outgoing coordinates are rotated by transformX/transformY and the panel width
	 * and height are swapped in each send.
	 */
	private boolean isLandScape = true;
	


	public long getLastTouchTime() {
		return this.lastTouchTime;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public enum ControlMode {
		MouseMode, KeyBoardMode,VRMode
	}

	/**
	 * An outside popup that gets first claim on touches: while isShowing is true, the next touch
	 * only calls dismiss and is not forwarded.
	 */
	public interface TouchInterceptor {
		boolean isShowing();

		void dismiss();
	}

	private TouchInterceptor interceptor = null;
	/**
	 * Bound to the looper of the thread that built the view, so hideCursorTask posted from the
	 * Timer thread runs there instead.
	 */
	private Handler handler = new Handler();

	public void setTouchInterceptor(TouchInterceptor interceptor) {
		this.interceptor = interceptor;
	}

	private ControlMode mode = ControlMode.MouseMode;
	/**
	 * Polled every second by the Timer; when more than 5000 ms have passed since the last mouse
	 * send it posts the hide step.
	 */
	private TimerTask cursorTask = new TimerTask() {

		@Override
		public void run() {
			long now = System.currentTimeMillis();
			boolean delta = (now - lastCursorUpdate) > 5000;

			// Resetting the stamp means a long idle spell posts one hide every five seconds
			// instead of one every tick.
			if (delta) {
				lastCursorUpdate = now;
				handler.post(hideCursorTask);
			}
		}
	};

	/**
	 * Only hides a visible cursor; moveCursor shows it again on the next move while cursorVisible
	 * is true.
	 */
	Runnable hideCursorTask = new Runnable() {

		@Override
		public void run() {
			try {

				if (cursorView != null && cursorView.getVisibility() == View.VISIBLE) {
					cursorView.setVisibility(View.INVISIBLE);
					
				}
			} catch (Exception e) {
				AppInitializer.log("hide cursor err:" + e.toString());
			}
		}
	};

	/**
	 * Shared by the settings button and the four tool bar buttons; the settings button is matched
	 * by reference, the rest by resource id, and back, home and menu each send command 257 with a
	 * different argument.
	 */
	private OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == settingsButton) {
				toggleToolBar();
			} else if (v.getId() == R.id.btn_back) {
				player.sendCmd(257, 5);
			} else if (v.getId() == R.id.btn_home) {
				player.sendCmd(257, 6);
			} else if (v.getId() == R.id.btn_menu) {
				player.sendCmd(257, 7);
			} else if (v.getId() == R.id.btn_keyboard) {
				showKeyboard(true);
			}
		}
	};

	public ControlView(Context context, ILGPlayer player) {
		super(context);
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		this.context = context;
		this.player = player;

		isLandScape = true;
	}

	private void toggleToolBar() {
		barLayout.setVisibility(barLayout.getVisibility() == View.VISIBLE ? View.GONE
				: View.VISIBLE);
	}

	public void setViewDimension(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		Logger.e(TAG, String.format("setViewDimension: view dimension = %dx%d",
				width, viewHeight));
		setupViews(width, height);
	}

	/**
	 * Clears every child and rebuilds for the current mode, so setMode must be called before
	 * setViewDimension for a new mode to take effect. VR mode restarts its view; keyboard mode
	 * leaves the layout empty.
	 */
	@SuppressLint("NewApi")
	public void setupViews(int viewWidth, int viewHeight) {
		removeAllViews();

		if (this.mode == ControlMode.VRMode) {
			if (vrView != null) {
				vrView.stop();
			}
			vrView = new VrView(player, getContext());
			vrView.start();
		} else if (this.mode == ControlMode.KeyBoardMode) {
			// keyboard mode needs no overlay views
		} else if (this.mode == ControlMode.MouseMode) {

			Logger.e(TAG, "onDimensionChange");
			cursorView = null;
			cursorView = new ImageView(getContext());
			cursorView.setImageResource(R.drawable.mouse32);
			inputPanel = null;
			inputPanel = new ImeInputView(player, getContext());
			
			try {
				// setAlpha exists from API 11 on; alpha 0 hides the input panel while it still
				// takes touches and focus.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
					inputPanel.setAlpha(0.0f);
				}
			} catch (Exception e) {
				// ignored
			}
			
			addViewAt(inputPanel, 0, 0, viewWidth, viewHeight);
			cursorView = null;
			cursorView = new ImageView(getContext());
			cursorView.setImageResource(R.drawable.mouse32);
			// The cursor image is 20x32 with its top-left corner placed at the view centre.
			addViewAt(cursorView, viewWidth / 2, viewHeight / 2, 20, 32);
			if (cursorVisible)
				cursorView.setVisibility(VISIBLE);
			else
				cursorView.setVisibility(INVISIBLE);
			try {
				// A Timer refuses a task that was scheduled before, so each new timer gets a fresh
				// task that runs cursorTask. The null check keeps it to one schedule per timer.
				if (cursorTimer == null) {
					cursorTimer = new Timer();
					cursorTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							cursorTask.run();
						}
					}, 1000, 1000);
				}
			} catch (Exception e) {
				// ignored
			}
			// The null check creates the tool bar once per ControlView; its height is 45 scaled by
			// AppInitializer.getScale.
			if (barLayout == null) {
				barLayout = (LinearLayout) LayoutInflater.from(getContext())
						.inflate(R.layout.layout_tool_bar, null);
				addViewAt(barLayout, 0, 0, viewWidth,
						(int) (45 * AppInitializer.getScale()));
				barLayout.setVisibility(View.GONE);
				barLayout.findViewById(R.id.btn_back).setOnClickListener(
						listener);
				barLayout.findViewById(R.id.btn_home).setOnClickListener(
						listener);
				barLayout.findViewById(R.id.btn_menu).setOnClickListener(
						listener);
				barLayout.findViewById(R.id.btn_keyboard).setOnClickListener(
						listener);
				barLayout.setVisibility(View.INVISIBLE);
			}
			if (settingsButton == null) {
				settingsButton = new ImageButton(getContext());
				settingsButton.setBackgroundResource(R.drawable.drawable_btn_set);
				// With scale 2 and a 1920x1080 view, padding is 90 and size 80, so the button
				// spans x 1830–1910 and y 990–1070, leaving 10 px to each edge.
				int padding = (int) (45 * AppInitializer.getScale());
				int sizeWithPadding = (int) (40 * AppInitializer.getScale());
				addViewAt(settingsButton, viewWidth - padding, viewHeight
						- padding, sizeWithPadding, sizeWithPadding);
				settingsButton.setOnClickListener(listener);
				settingsButton.setVisibility(View.GONE);
			}
		}
	}

	private float downX = 0;
	private float downY = 0;

	// virtual rectangle of the panel for sending events
	private RectF panelRect = new RectF();

	/**
	 * Places a child at an absolute position through RelativeLayout margins with a fixed width and
	 * height; a null view is ignored.
	 */
	protected void addViewAt(View v, int x, int y, int w, int h) {
		if (v == null)
			return;
		LayoutParams p = new LayoutParams(w, h);

		p.leftMargin = x;
		p.topMargin = y;
		this.addView(v, p);
	}

	private void markActivity() {
		lastCursorUpdate = System.currentTimeMillis();
	}

	public void onLayoutPlaceholder(boolean changed, int l, int t, int r, int b) {
	}

	protected void layoutViewAt(View v, int x, int y, int w, int h) {
		LayoutParams p = new LayoutParams(w, h);
		p.leftMargin = x;
		p.topMargin = y;
		v.setLayoutParams(p);
	}

	/**
	 * Moves the cursor's top-left corner to (x, y) only when the point lies inside panelRect; a
	 * point outside still makes the cursor visible but leaves it where it was.
	 */
	protected void moveCursor(int x, int y) {

		if (cursorView == null)
			return;

		if (cursorVisible == false)
			return;
		cursorView.setVisibility(VISIBLE);

		if (panelRect.contains(x, y)) {
			layoutViewAt(cursorView, x, y, 20, 32);
		}
	}

	/**
	 * Dropping the player here makes later sends fail, and the send methods catch and print the
	 * failure.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.player = null;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Resets panelRect to the full current size, since setPanelSize with the view's own width and
	 * height gives a rectangle at (0,0).
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		panelRect = new RectF();

		viewWidth = this.getWidth();
		viewHeight = this.getHeight();
		
		setPanelSize(this.getWidth(), this.getHeight());
		Logger.e(TAG, "onSizeChanged width * height=" + this.getWidth() + " *"
				+ this.getHeight());
	}

	/**
	 * Used when this view is set as another view's touch listener; in multi-touch mode only events
	 * from inputPanel are handled.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		lastTouchTime = System.currentTimeMillis();

		if (interceptor != null && interceptor.isShowing()) {
			interceptor.dismiss();
			return false;
		}

		if (supportMultiTouch) {

			if (v != inputPanel){
				Logger.e("ControlView", "onTouch ：" + " return"+event.getX()+" ,"+event.getY());
				return false;
			}

			int pointerCount = event.getPointerCount();
			// getAction, not getActionMasked, so the pointer index bits of a secondary pointer's
			// down or up reach pointsEvent unchanged.
			int action = event.getAction();

			int x[] = new int[pointerCount];
			int y[] = new int[pointerCount];
			int k = 0;

			for (int j = 0; j < pointerCount; j++) {
				@SuppressWarnings("unused")
				int pointerId = event.getPointerId(j);
				float downX = event.getX(j);
				float downY = event.getY(j);

				// Each pointer inside a non-empty panel is stored relative to the panel's top-left
				// corner, and k counts how many qualified.
				if ((panelRect.contains(downX, downY))
						&& panelRect.width() > 0.0f
						&& panelRect.height() > 0.0f) {
					x[j] = (int) (downX - panelRect.left);
					y[j] = (int) (downY - panelRect.top);
					if (!isLandScape) {
						float temp = x[j];
						x[j] = (int) transformX(temp, y[j]);
						y[j] = (int) transformY(temp, y[j]);
					}
					k++;
				}
			}
			// The event is sent only when every pointer lies inside the panel; otherwise it is
			// dropped but still consumed by returning true.
			if (k == pointerCount) {
				Logger.e(TAG, "send miltiTouch");
				if (player != null) {
					
					if(isLandScape == true)
						player.pointsEvent(action, pointerCount, x, y,
							panelRect.width(), panelRect.height());
					else
						// portrait: width and height of the panel are swapped
						player.pointsEvent(action, pointerCount, x, y,
								panelRect.height(), panelRect.width());
				} else {
					Logger.e(TAG, "send miltiTouch client is null");
				}
			}

			return true;
		}

		int pointerCount = event.getPointerCount();
		int action = event.getActionMasked();
		float downX = event.getX();
		float downY = event.getY();

		// A touch outside a non-empty panel is refused; with an empty panel it falls through, but
		// sendMouseKey and sendMouseMotion then send nothing.
		if (!panelRect.contains(downX, downY)
				&& panelRect.width() > 0 && panelRect.height() > 0) {
			return false;
		}

		// DOWN and UP become left-button (1) press and release at the touch point; MOVE is sent
		// only for a single pointer.
		if (v == inputPanel) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				Logger.e(TAG, "x" + downX + ",y=" + downY);
				sendMouseKey(true, 1, downX, downY);

				break;

			case MotionEvent.ACTION_MOVE:

				if (pointerCount == 1) {
					int threshold = (int) (AppInitializer.getScale() * 35.0);
					if (Math.abs(downX - this.downX) > threshold
							|| Math.abs(downY - this.downY) > threshold) {
						// movement beyond the threshold needs no extra handling
					}

					sendMouseMotion(downX, downY);
				}
				break;

			case MotionEvent.ACTION_UP:
				sendMouseKey(false, 1, downX, downY);
				break;
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Handles touches delivered to this view itself, with the same multi-touch and mouse logic as
	 * onTouch but no source-view filter.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		lastTouchTime = System.currentTimeMillis();

		if (interceptor != null && interceptor.isShowing()) {
			Logger.e(TAG, "\u6d6e\u52a8\u7a97\u5728\u663e\u793a\uff0c\u7981\u6b62\u53d1\u9001\u4e8b\u4ef6");
			interceptor.dismiss();
			return false;
		}

		if (supportMultiTouch) {

			int pointerCount = event.getPointerCount();
			int action = event.getAction();

			int x[] = new int[pointerCount];
			int y[] = new int[pointerCount];
			int k = 0;

			for (int j = 0; j < pointerCount; j++) {
				@SuppressWarnings("unused")
				int pointerId = event.getPointerId(j);
				float downX = event.getX(j);
				float downY = event.getY(j);

				if ((panelRect.contains(downX, downY))
						&& panelRect.width() > 0.0f
						&& panelRect.height() > 0.0f) {
					x[j] = (int) (downX - panelRect.left);
					y[j] = (int) (downY - panelRect.top);
					if (!isLandScape) {
						float temp = x[j];
						x[j] = (int) transformX(temp, y[j]);
						y[j] = (int) transformY(temp, y[j]);
					}
					k++;
				}
			}
			if (k == pointerCount) {
				Logger.e(TAG, "send miltiTouch");
				if(isLandScape == true)
					player.pointsEvent(action, pointerCount, x, y,
						panelRect.width(), panelRect.height());
				else
					// portrait: width and height of the panel are swapped
					player.pointsEvent(action, pointerCount, x, y,
							panelRect.height(), panelRect.width());
			}

			return true;
		}

		int pointerCount = event.getPointerCount();
		int action = event.getActionMasked();
		float downX = event.getX();
		float downY = event.getY();

		if (!panelRect.contains(downX, downY)
				&& panelRect.width() > 0 && panelRect.height() > 0) {
			return false;
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			Logger.e(TAG, "x" + downX + ",y=" + downY);
			sendMouseKey(true, 1, downX, downY);
			break;

		case MotionEvent.ACTION_MOVE:
			if (pointerCount == 1) {
				int threshold = (int) (AppInitializer.getScale() * 35.0);
				if (Math.abs(downX - this.downX) > threshold
						|| Math.abs(downY - this.downY) > threshold) {
					// movement beyond the threshold needs no extra handling
				}

				sendMouseMotion(downX, downY);
			}
			break;

		case MotionEvent.ACTION_UP:
			sendMouseKey(false, 1, downX, downY);
			break;
		}

		return true;
	}

	/**
	 * Sends a press or release in panel-relative coordinates with the panel size, so the receiver
	 * can scale; points outside the panel or with an empty panel are ignored, and any exception is
	 * printed and swallowed.
	 */
	public void sendMouseKey(boolean down, int button, float x, float y) {
		try {
			if (panelRect.contains(x, y) && panelRect.width() > 0
					&& panelRect.height() > 0.0f) {

				x -= panelRect.left;
				y -= panelRect.top;
				markActivity();

				// In landscape a touch at (500, 300) in a panel at (320,180) sends (180, 120) with
				// the panel's width and height.
				if (isLandScape == true)
					player.mouseKey(down, button, x, y,
							panelRect.width(), panelRect.height());
				else
					// portrait: coordinates rotated, panel dimensions swapped
					player.mouseKey(down, button, transformX(x, y),
							transformY(x, y), panelRect.height(), panelRect.width());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same filtering and mapping as sendMouseKey, but sends motion; both refresh the idle stamp so
	 * the cursor stays shown.
	 */
	public void sendMouseMotion(float x, float y) {
		try {
			if (panelRect.contains(x, y) && panelRect.width() > 0
					&& panelRect.height() > 0.0f) {

				float panelX = x - panelRect.left;
				float panelY = y - panelRect.top;
				markActivity();

				if (isLandScape == true)
					player.mouseMotion(panelX, panelY, panelRect.width(), panelRect.height());
				else
					// portrait: coordinates rotated, panel dimensions swapped
					player.mouseMotion(transformX(panelX, panelY), transformY(panelX, panelY),
							panelRect.height(), panelRect.width());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setSendEnabled(boolean isEnable) {
		sendEnabled = isEnable;
	}

	public void setMode(ControlMode mode) {
		this.mode = mode;
	}

	public void setLandscape(boolean isLandscape) {
		this.isLandScape = isLandscape;
		Logger.e(TAG, "setSupportMultiTouch isLandScape=" + isLandscape);

	}

	public void setLastTouchTime(long time) {
		lastTouchTime = time;
	}

	/**
	 * Applies at once when the cursor exists, otherwise only stores the flag for the next
	 * setupViews.
	 */
	public void setCursorVisible(boolean visible) {
		this.cursorVisible = visible;
		if (this.cursorView == null)
			return;
		if (cursorVisible)
			this.cursorView.setVisibility(VISIBLE);
		else
			this.cursorView.setVisibility(INVISIBLE);
	}

	/**
	 * Centres a w×h rectangle in the view: a 1920x1080 view with w=1280, h=720 gives panelX 320,
	 * panelY 180 and a rect of (320,180)–(1600,900).
	 */
	public void setPanelSize(int w, int h) {
		Logger.e("ControlView", "setPanelSize: w=" + w + " , h=" + h);
		this.panelWidth = w;
		this.panelHeight = h;

		int panelX = (viewWidth - w) / 2;
		int panelY = (viewHeight - h) / 2;
		panelRect.set(panelX, panelY, panelX + w, panelY + h);
	}

	public void showKeyboard(boolean show) {
		Logger.e(TAG, "show=" + show);
		if (this.inputPanel != null) {
			inputPanel.showSoftKeyboard(show);
		} else {
			Logger.e(TAG, "panel is null");
		}
	}

	/**
	 * Cancels the cursor timer; calling again is harmless because the missing timer's failure is
	 * caught.
	 */
	public void release() {
		if (this.vrView != null) {
			this.vrView.stop();
			this.vrView = null;
		}
		try {
			cursorTimer.cancel();
			cursorTimer = null;
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Rotates a point a quarter turn: with viewWidth 1080, (100, 50) becomes (50, 980).
	 */
	private float transformX(float x, float y) {
		return y;
	}

	private float transformY(float x, float y) {
		return viewWidth - x;
	}

	/**
	 * Logs only non-empty text and returns true in every case.
	 */
	boolean logText(CharSequence text, int newCursorPosition) {
		if (text.length() > 0) {
			AppInitializer.log("text:" + text.toString());
		}
		return true;
	}
}
