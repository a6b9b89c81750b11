// Stand-in for the swipe-back library's com.activity.swipebacklayout.lib.SwipeBackActivity, for
// which no library is served: a FragmentActivity that closes when the user drags from the left edge
// to the right. BaseSwipeBackActivity calls setSwipeBackEnable, enableFollowFinger and setSwipeFromAnywhere
// from onCreate.
package com.activity.swipebacklayout.lib;

import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

public class SwipeBackActivity extends FragmentActivity {

    /** Width of the left-edge strip, in dp, where a drag has to start (unless setSwipeFromAnywhere(true)). */
    private static final int EDGE_DP = 24;

    private boolean swipeEnabled = true;
    private boolean followFinger = false;
    private boolean fromAnywhere = false;

    private boolean tracking = false;
    private float downX;
    private float downY;

    /**
     * Turns the swipe-back gesture on or off.
     */
    public void setSwipeBackEnable(boolean enable) {
        swipeEnabled = enable;
    }

    /**
     * Lets the window follow the finger while it is dragged, so the screen slides away to the right.
     */
    public void enableFollowFinger() {
        followFinger = true;
    }

    /**
     * True lets a drag start anywhere on the screen; false only at the left edge.
     */
    public void setSwipeFromAnywhere(boolean anywhere) {
        fromAnywhere = anywhere;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeEnabled) {
            trackSwipe(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    private void trackSwipe(MotionEvent ev) {
        View window = getWindow().getDecorView();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float edge = EDGE_DP * getResources().getDisplayMetrics().density;
                tracking = fromAnywhere || ev.getX() <= edge;
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking && followFinger) {
                    window.setTranslationX(Math.max(0f, ev.getX() - downX));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    tracking = false;
                    float dx = ev.getX() - downX;
                    float dy = Math.abs(ev.getY() - downY);
                    window.setTranslationX(0f);
                    // A drag over a third of the width, more sideways than down, closes the screen.
                    if (dx > window.getWidth() / 3f && dx > dy) {
                        finish();
                        overridePendingTransition(0, 0);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                window.setTranslationX(0f);
                break;
            default:
                break;
        }
    }
}
