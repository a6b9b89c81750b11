/*
 * Shows a draggable floating ball as an in-app window over the activity and, when the ball is
 * tapped, swaps it for a control panel whose buttons forward actions to a FloatWindowListener.
 * showFloatWindow must run first: it reads the touch slop and screen size, inflates the panel, and
 * adds the ball at its stored or default position. The ball and the panel are added with the same
 * LayoutParams object, so the panel opens where the ball was, and the ball returns to
 * savedX/savedY when the panel closes. Delayed handler messages, processed in handleMessage, do
 * three jobs: they collapse the ball to a half image after one second, close the panel after five
 * seconds without input, and blink the ball. The listener's isCameraOpen and isPlaying answers
 * define active mode, which blocks the collapse and the pressed-state images and keeps the blink
 * going.
 */
package com.pelvevik.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;
import com.pelvevik.autorun.config.SettingsPrefs;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.PrefUtils;
import com.myt.zeus.R;

public class FloatWindow implements MessageListener {
    private final String TAG = FloatWindow.class.getSimpleName();
    private Activity context;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;

    private int screenWidth;
    private int screenHeight;
    private int touchSlop;

    private float downRawX = 0;
    private float downRawY = 0;

    private boolean ballMoved = false;
    private long downTime = 0;

    private ImageView ballView;
    private View controlView;

    private View switchMode;
    private View reboot;
    private View quit;
    private View hide;

    private View backView;
    private View switchCamera;

    private View homeView;
    private View clearView;
    private TextView[] qualityViews;
    private LinearLayout qualityLayout;

    //控制面板弹出前悬浮球的位置
    private int savedX;
    private int savedY;

    /**
     * Each panel button removes this message and posts it again after CONTROL_HIDE_DELAY_MS, so
     * any interaction restarts the five-second countdown before the panel closes and the ball
     * returns.
     */
    private static final int MSG_HIDE_CONTROL = 12;
    private final int MSG_HIDE_BALL = 13;
    private final int BALL_HIDE_DELAY_MS = 1000;

    private final int MSG_BLINK = 14;
    private final int BLINK_DELAY_MS = 500;

    private static final int CONTROL_HIDE_DELAY_MS = 5000;

    private FloatWindowListener listener = null;

    private Handler handler = new WeakHandler(this);

    private boolean hidden = false;

    private final String ballXKey = "ball_x";
    private final String ballYKey = "ball_y";

    /**
     * Receives the panel's button actions, and is asked through isPlaying and isCameraOpen whether
     * the ball should stay in active mode.
     */
    public interface FloatWindowListener {
        void switchMode();

        void quit();

        void reboot();

        void switchCamera();

        void goHome();

        void goBack();

        void clearTasks();

        void qualityChanged();

        boolean isPlaying();
        boolean isCameraOpen();

    }

    public FloatWindow(Activity a) {
        Logger.e(TAG, "new FloatWindow");
        context = a;
    }

    /**
     * Active mode holds when the camera is open or playback runs. With no listener set, both
     * checks return false, so the ball behaves as idle.
     */
    private boolean isActiveMode() {
        return isCameraOpen() || isPlaying();
    }

    private boolean isCameraOpen() {
        return listener != null && listener.isCameraOpen();
    }


    private boolean isPlaying() {
        return listener != null && listener.isPlaying();
    }
    /**
     * Reads the current display size in pixels. snapToEdge, showHalfBall and the default position
     * all depend on screenWidth and screenHeight, so this must run before them and again after a
     * size change.
     */
    private void updateScreenSize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        Logger.e(TAG, "screenHeight=" + screenHeight + " ,screenWidth=" + screenWidth);
    }

    /**
     * This is the fraction of the screen height used for the ball's default top offset. With
     * screenHeight 1920 the ball starts at y = (int)(1920 * 0.55) = 1056.
     */
    private final float BALL_Y_RATIO = 0.55f;
    /**
     * Runs only once while windowManager is set. A second call returns before creating another
     * ball, and destroy clears windowManager. Any exception is printed and swallowed, which can
     * leave the ball inflated but never attached.
     */
    private void initWindowParams() {
        try {
            if (windowManager != null) {
                return;
            }
            Logger.e(TAG, "initFloatWindow");
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            layoutParams = new WindowManager.LayoutParams();
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            layoutParams.format = PixelFormat.RGBA_8888;
            layoutParams.windowAnimations = 0;
            // NOT_FOCUSABLE leaves key input with the activity, and NOT_TOUCH_MODAL lets touches
            // outside the small window reach the windows behind it.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;


            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

            // A value of -1 means no position has been saved yet. saveBallPosition only ever
            // stores snapped coordinates from a drag.
            int ballX = PrefUtils.getInt(context, ballXKey, -1);
            int ballY = PrefUtils.getInt(context, ballYKey, -1);
            Logger.e(TAG, "ball position x=" + ballX + ",y=" + ballY);
            // A missing x or y falls back to the default position. With LEFT|TOP gravity, x =
            // screenWidth puts the window at the right edge.
            if (ballX < 0 || ballY < 0) {
                //默认放到屏幕右侧
                layoutParams.x = screenWidth;
                layoutParams.y = (int) (screenHeight * BALL_Y_RATIO);
            } else {
                layoutParams.x = ballX;
                layoutParams.y = ballY;
            }
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            createBallView();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * This flag is true from the moment showControlView adds the panel until hideControlView
     * removes it. toggleBall and hideControlIfShowing branch on it.
     */
    private boolean controlShowing = false;
    public boolean isControlShowing() {
        return controlShowing;
    }

    private boolean halfHidden = false;
    /**
     * Picks the left or right half image from the ball's x. After a snap, x is either 0 or
     * screenWidth, so the choice matches the edge the ball sits on.
     */
    private void showHalfBall() {
        halfHidden = true;
        if (layoutParams.x < (screenWidth / 2)) {
            ballView.setImageResource(R.drawable.left_half_ball);
        } else {
            ballView.setImageResource(R.drawable.right_half_ball);
        }
    }

    /**
     * The getParent check makes this a no-op when the ball is already detached, as after the hide
     * button or while the panel is open.
     */
    private void removeBallView() {
        try {
            if (windowManager != null && ballView != null && ballView.getParent() != null) {
                windowManager.removeView(ballView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Inflates the panel once and wires every button. Later calls return at the guard.
     * initQualityViews needs controlView to be set, so it is called right after inflation.
     */
    private void createControlView() {

        try {
            if (controlView != null) {//有实例就不需要创建了
                return;
            }

            controlView = LayoutInflater.from(context).inflate(R.layout.player_float_window_control_function_layout, null);
            initQualityViews();

            hide = controlView.findViewById(R.id.hide);
            reboot = controlView.findViewById(R.id.reboot);
            quit = controlView.findViewById(R.id.quit);

            clearView = controlView.findViewById(R.id.menuClear);
            homeView = controlView.findViewById(R.id.menuHome);
            backView = controlView.findViewById(R.id.menuBack);

            switchCamera = controlView.findViewById(R.id.switchCamera);
            switchMode = controlView.findViewById(R.id.switchMode);


            // Closes the panel without re-adding the ball and cancels the auto-close, so nothing
            // floats on screen until toggleBall reattaches the ball.
            hide.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    handler.removeMessages(MSG_HIDE_CONTROL);
                    hideControlView(false);
                    removeBallView();
                }
            });
            // The countdown is stopped before the listener call and restarted after it, so the
            // panel stays open five more seconds.
            reboot.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    handler.removeMessages(MSG_HIDE_CONTROL);
                    if (listener != null) {
                        listener.reboot();
                    }
                    handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL, CONTROL_HIDE_DELAY_MS);
                }
            });
            quit.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    handler.removeMessages(MSG_HIDE_CONTROL);
                    if (listener != null) {
                        listener.quit();
                    }
                    handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL, CONTROL_HIDE_DELAY_MS);
                }
            });

            backView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    Logger.e(TAG, "click back");
                    handler.removeMessages(MSG_HIDE_CONTROL);
                    if (listener != null) {
                        listener.goBack();
                    }
                    handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL, CONTROL_HIDE_DELAY_MS);
                }
            });
            homeView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    Logger.e(TAG, "click home");
                    handler.removeMessages(MSG_HIDE_CONTROL);
                    if (listener != null) {
                        listener.goHome();
                    }
                    handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL, CONTROL_HIDE_DELAY_MS);
                }
            });

            clearView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    handler.removeMessages(MSG_HIDE_CONTROL);
                    if (listener != null) {
                        listener.clearTasks();
                    }
                    handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL, CONTROL_HIDE_DELAY_MS);
                }
            });

            // Does nothing unless the camera is open. The view's tag holds the time of the last
            // click that was accepted, and it is used to drop repeated taps.
            switchCamera.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        if (!isCameraOpen()) {
                            Logger.e(TAG, "camera not open, click not do");
                            return;
                        }
                        long tag = 0L;
                        if (view.getTag() != null) {
                            tag = Long.parseLong(view.getTag().toString());
                        }
                        handler.removeMessages(MSG_HIDE_CONTROL);
                        long currentTimeMillis = System.currentTimeMillis();
                        // Suppose a click was accepted at time t. A click at t+600 ms shows the
                        // wait toast and leaves the tag as it was, so a click at t+1100 ms is
                        // accepted. A tag of 0 means no click has been accepted yet.
                        if (currentTimeMillis - tag < 1000 && tag > 0) {//频繁点击，只响应一个
                            Toast.makeText(context.getApplicationContext(), R.string.click_wait, Toast.LENGTH_SHORT).show();
                        } else {
                            switchCamera.setTag(currentTimeMillis);
                            if (listener != null) {
                                listener.switchCamera();
                            }
                        }
                        handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL, CONTROL_HIDE_DELAY_MS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Unlike the other buttons, this one removes both windows and posts no new hide
            // message. The ball stays detached until something re-adds it.
            switchMode.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    handler.removeMessages(MSG_HIDE_CONTROL);
                    //切换模式之前，先隐藏在执行切换
                    hideControlView(false);
                    removeBallView();
                    if (listener != null) {
                        listener.switchMode();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces ballView with a new inflated view and attaches it using the shared layoutParams.
     * Taps, drags and the collapse timer are all driven from its touch listener.
     */
    private void createBallView() {
        try {


            Logger.e(TAG, "createFloatBallView");
            ballView = (ImageView) LayoutInflater.from(context).inflate(R.layout.player_float_window_ball, null);
            controlShowing = false;
            windowManager.addView(ballView, layoutParams);
            //1秒后收起为半球
            handler.sendEmptyMessageDelayed(MSG_HIDE_BALL, BALL_HIDE_DELAY_MS);
            // The touch handler tells a tap from a drag. A tap opens the panel, and a drag moves
            // the window and then snaps it to the nearest side edge.
            ballView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                //点击时停止自动隐藏逻辑
                                handler.removeMessages(MSG_HIDE_BALL);
                                handler.removeMessages(MSG_HIDE_CONTROL);
                                halfHidden = false;

                                downTime = System.currentTimeMillis();
                                downRawX = event.getRawX();
                                downRawY = event.getRawY();
                                ballMoved = false;

                                // The pressed and normal images are only set in idle mode, so the
                                // camera and audio icons set by showCameraIcon or showIdleBall are
                                // not overwritten.
                                if (!isActiveMode()) {
                                    ballView.setImageResource(R.drawable.player_float_ball_img_press);
                                }

                                break;
                            case MotionEvent.ACTION_MOVE:
                                int deltaX = (int) (event.getRawX() - downRawX);
                                int deltaY = (int) (event.getRawY() - downRawY);

                                // Movement below touchSlop on both axes is ignored, so a slightly
                                // shaky tap is not treated as a drag and ballMoved stays false.
                                if (Math.abs(deltaX) < touchSlop && Math.abs(deltaY) < touchSlop) {
                                    break;
                                }

                                // Keeps the ball horizontally centred on the finger with its
                                // bottom edge at the finger. With the finger at raw (500, 800) and
                                // a 100×100 ball, the window moves to x=450, y=700.
                                layoutParams.x = (int) (event.getRawX() - ballView.getMeasuredWidth() / 2);
                                layoutParams.y = (int) (event.getRawY() - ballView.getMeasuredHeight());
                                windowManager.updateViewLayout(ballView, layoutParams);

                                ballMoved = true;
                                break;
                            case MotionEvent.ACTION_UP:
                                if (!isActiveMode()) {
                                    ballView.setImageResource(R.drawable.player_float_ball_img_nor);
                                }

                                // The distance is the sum of the absolute deltas, and its square
                                // root is compared to touchSlop. A finger offset of (9, 7) gives
                                // sqrt(16) = 4, which counts as a tap when touchSlop is greater
                                // than 4.
                                double deltaDistance = Math.abs(event.getRawX() - downRawX) + Math.abs(event.getRawY() - downRawY);
                                // A tap must also have no drag step and last at most 500 ms.
                                // Otherwise the touch is handled as the end of a drag.
                                if (!ballMoved && Math.sqrt(deltaDistance) < touchSlop && System.currentTimeMillis() - downTime <= 500L) {
                                    Logger.e(TAG, "click");
                                    showControlView();
                                    return false;
                                } else {
                                    Logger.e(TAG, "screenWidth=" + screenWidth + ",x=" + layoutParams.x);
                                    // After a drag, the new edge position is saved, so the next
                                    // showFloatWindow restores it through initWindowParams. The
                                    // one-second collapse is then rearmed.
                                    snapToEdge(layoutParams.x, true);
                                    handler.sendEmptyMessageDelayed(MSG_HIDE_BALL, BALL_HIDE_DELAY_MS);
                                    return true;
                                }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Also refreshes the screen size, so initWindowParams sees a valid screenWidth for the default
     * position.
     */
    private void initTouchSlop() {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        Logger.e(TAG, "TouchSlop=" + touchSlop);
        updateScreenSize();
    }

    /**
     * Moves the ball to x=0 if x is at most half the screen width, and to x=screenWidth otherwise.
     * With width 1080, x=540 goes left and x=541 goes right. The y position is kept. When save is
     * false the position is not persisted.
     */
    private void snapToEdge(int x, boolean save) {
        if (ballView == null || ballView.getParent() == null) { //隐藏状态
            return;
        }
        if (x <= screenWidth / 2) {
            layoutParams.x = 0;
        } else {
            layoutParams.x = screenWidth;
        }
        windowManager.updateViewLayout(ballView, layoutParams);
        if (save) {
            saveBallPosition(layoutParams.x, layoutParams.y);
        }
    }

    /**
     * Skipped once destroy has cleared context.
     */
    private void saveBallPosition(int x, int y) {
        if (context != null) {
            Logger.e(TAG, "save ball position x=" + x + ",y=" + y);
            PrefUtils.putInt(context, ballXKey, x);
            PrefUtils.putInt(context, ballYKey, y);
        }

    }

    /**
     * With movedByTouch false, the ball returns to the position saved when the panel opened. With
     * true, it is re-added at the current layoutParams. The ball must not be attached already,
     * since addView would fail.
     */
    private void showBallView(boolean movedByTouch) {
        halfHidden = false;
        handler.removeMessages(MSG_HIDE_BALL);
        if (!movedByTouch) {
            layoutParams.x = savedX;
            layoutParams.y = savedY;
        }

        windowManager.addView(ballView, layoutParams);
        handler.sendEmptyMessageDelayed(MSG_HIDE_BALL, BALL_HIDE_DELAY_MS);
    }

    /**
     * The ball is removed first and its position recorded, then the panel is added with the same
     * layoutParams, so the panel takes the ball's place. If windowManager is null only the
     * auto-close is scheduled.
     */
    private void showControlView() {
        try {
            halfHidden = false;
            handler.removeMessages(MSG_HIDE_CONTROL);
            if (windowManager != null) {
                removeBallView();
                savedX = layoutParams.x;
                savedY = layoutParams.y;

                controlShowing = true;
                windowManager.addView(controlView, layoutParams);

            }
            handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL, CONTROL_HIDE_DELAY_MS);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears pending messages first so that no delayed hide or blink touches views after teardown.
     * It then detaches whichever windows are attached and drops windowManager.
     */
    public void destroy() {
        context = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (windowManager != null && ballView != null && ballView.getParent() != null) {
            windowManager.removeView(ballView);
        }
        if (windowManager != null && controlView != null && controlView.getParent() != null) {
            windowManager.removeView(controlView);
        }

        windowManager = null;
    }

    /**
     * Only acts when the panel is attached. With showBall true, the ball comes back at
     * savedX/savedY and is snapped without saving. With false, the ball stays detached.
     */
    public void hideControlView(boolean showBall) {
        try {
            Logger.e(TAG, "hideControlView");
            handler.removeMessages(MSG_HIDE_CONTROL);
            if (windowManager != null && controlView != null && controlView.getParent() != null) {
                windowManager.removeView(controlView);
                controlShowing = false;

                if (showBall) {
                    showBallView(false);
                    snapToEdge(layoutParams.x, false);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects only the view at index and clears the rest. An index outside the array selects the
     * fourth view without clearing the others.
     */
    private void highlightQuality(TextView[] qualityViews, int index) {
        if (qualityViews == null) {
            return;
        }
        try {
            if (qualityViews.length <= index || index < 0) {
                qualityViews[3].setSelected(true);
                return;
            }
            for (int i = 0; i < qualityViews.length; i++) {
                if (i == index) {
                    qualityViews[i].setSelected(true);
                } else {
                    qualityViews[i].setSelected(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The array is sized from the layout's child count, but four fixed ids fill it. Each child is
     * tagged with its position i, and a click parses that tag back as the quality index. For
     * example, tapping the third child stores quality 2 and highlights index 2.
     */
    public void initQualityViews() {
        try {
            qualityLayout = (LinearLayout) controlView.findViewById(R.id.qualityLayout);
            int childCount = qualityLayout.getChildCount();
            qualityViews = new TextView[childCount];
            Logger.e(TAG, "child count=" + childCount);
            qualityViews[0] = (TextView) controlView.findViewById(R.id.quality_child1);
            qualityViews[1] = (TextView) controlView.findViewById(R.id.quality_child2);
            qualityViews[2] = (TextView) controlView.findViewById(R.id.quality_child3);
            qualityViews[3] = (TextView) controlView.findViewById(R.id.quality_child4);
            int qualityPos = SettingsPrefs.getQuality(context);
            highlightQuality(qualityViews, qualityPos);
            // This is a final local copy so the anonymous click listeners below can capture the
            // array.
            final TextView[] qualityArray = qualityViews;

            for (int i = 0; i < childCount; i++) {
                View childView = qualityLayout.getChildAt(i);
                childView.setTag(i);
                childView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            handler.removeMessages(MSG_HIDE_CONTROL);
                            int qualityPos = Integer.parseInt(v.getTag().toString());
                            SettingsPrefs.setQuality(context, qualityPos);
                            highlightQuality(qualityArray, qualityPos);
                            if (listener != null) {
                                listener.qualityChanged();
                            }
                            handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL, CONTROL_HIDE_DELAY_MS);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when it closed the panel, which also brings the ball back.
     */
    public boolean hideControlIfShowing() {
        if (controlShowing) {
            hideControlView(true);
            return true;
        } else {
            return false;
        }
    }

    public void setListener(FloatWindowListener listener) {
        this.listener = listener;
    }

    public void toggleBall() {
        // Closes the panel if it is open. Re-adds the ball when it is not attached, for example
        // after the hide button. Otherwise it opens the panel.
        if (controlShowing) {
            hideControlView(true);
        } else if (ballView != null && ballView.getParent() == null) {
            showBallView(true);
        } else {
            showControlView();
        }
    }


    /**
     * The order matters. The touch slop and screen size must be read before initWindowParams
     * computes a default x from screenWidth, and the panel must exist before a tap can add it. The
     * snap that follows is not saved.
     */
    public void showFloatWindow() {
        Logger.e(TAG, "showFloatWindow");
        initTouchSlop();

        createControlView();
        initWindowParams();
        //不动，只做一次靠边
        snapToEdge(layoutParams.x, false);

    }

    private void doNothing() {

    }

    /**
     * Re-reads the stored quality and highlights it. It does nothing until initQualityViews has
     * built the array.
     */
    protected void refreshQuality() {
        try {
            if (qualityViews == null) {
                return;
            }
            int quilityPos = SettingsPrefs.getQuality(context);
            highlightQuality(qualityViews, quilityPos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The old x is taken before the width changes so the side is judged against the new width.
     * With an old x of 1080 and a new width of 1920, 1080 > 960, so the ball snaps to 1920. An x
     * of 0 stays at 0.
     */
    public void onScreenSizeChanged() {
        int x = layoutParams.x;
        updateScreenSize();
        snapToEdge(x, false);
    }

    /**
     * Handles the three delayed messages this class posts: collapsing the ball, closing the panel,
     * and blinking.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case MSG_HIDE_BALL:

                    if (!isActiveMode()) {//摄像头或播放状态下不收起悬浮球
                        showHalfBall();
                    }
                    break;

                case MSG_HIDE_CONTROL:
                    hideControlView(true);
                    break;

                case MSG_BLINK:

                    // Each blink flips the ball's selected state, which switches the selector
                    // drawable set by showIdleBall or showCameraIcon.
                    if (ballView != null) {
                        ballView.setSelected(!ballView.isSelected());
                    }

                    // The blink reposts itself every 500 ms only while in active mode. Outside it,
                    // a single toggle happens and the loop stops.
                    if (isActiveMode()) {
                        handler.sendEmptyMessageDelayed(MSG_BLINK, BLINK_DELAY_MS);
                    }
                    break;


                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //下面是纯UI的接口
    public void showIdleBall() {
        // Shows the audio icon and starts blinking, and cancels the pending collapse. It is
        // skipped while the camera is open so the camera icon is kept.
        try {
            if (isCameraOpen()) {
                Logger.e(TAG, "摄像头已开，语音处不需要再执行浮动窗提示");
                return;
            }

            if (handler != null) {
                handler.removeMessages(MSG_HIDE_BALL);
            }
            if (ballView != null) {
                ballView.setImageResource(R.drawable.float_window_audio_img_selector);
                handler.removeMessages(MSG_BLINK);
                handler.sendEmptyMessageDelayed(MSG_BLINK, BLINK_DELAY_MS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops the blink, shows the normal image, rearms the one-second collapse and hides the camera
     * switch button in the panel.
     */
    public void resetBallState() {
        try {
            if (handler != null) {
                handler.removeMessages(MSG_BLINK);
                handler.removeMessages(MSG_HIDE_BALL);
                handler.sendEmptyMessageDelayed(MSG_HIDE_BALL, BALL_HIDE_DELAY_MS);
            }

            if (ballView != null) {
                ballView.setImageResource(R.drawable.player_float_ball_img_nor);
            }

            if (switchCamera != null) {
                switchCamera.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Like resetBallState but skipped while the camera is open, and it leaves the camera switch
     * button's visibility unchanged.
     */
    public void showAudioIcon() {
        try {
            if (isCameraOpen()) {
                Logger.e(TAG, "摄像头已开，语音处不需要再执行浮动窗提示");
                return;
            }
            if (handler != null) {
                handler.removeMessages(MSG_BLINK);
                handler.removeMessages(MSG_HIDE_BALL);
                handler.sendEmptyMessageDelayed(MSG_HIDE_BALL, BALL_HIDE_DELAY_MS);
            }

            if (ballView != null) {
                ballView.setImageResource(R.drawable.player_float_ball_img_nor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the blinking camera icon, cancels the pending collapse, and makes the camera switch
     * button visible in the panel.
     */
    public void showCameraIcon() {
        try {
            if (handler != null) {
                handler.removeMessages(MSG_HIDE_BALL);
            }

            if (ballView != null) {
                ballView.setImageResource(R.drawable.float_window_camera_img_selector);
                handler.removeMessages(MSG_BLINK);
                handler.sendEmptyMessageDelayed(MSG_BLINK, BLINK_DELAY_MS);
            }
            if (switchCamera != null) {
                switchCamera.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
