/*
 * Base activity that sets up swipe-to-go-back, reports app start to the push agent and applies a
 * transparent status bar with dark icons in onCreate. Subclasses inherit all of this and can call
 * setImmersionBar again with their own fitsSystemWindows choice.
 */
package com.pelvevik.autorun;

import android.os.Build;
import android.os.Bundle;

import com.activity.swipebacklayout.lib.SwipeBackActivity;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.message.PushAgent;

public class BaseSwipeBackActivity extends SwipeBackActivity {

    private void setStatusBarColor2(int color) {
    }

    private void setDefaultStatusBar() {
        setStatusBarColorSafely(R.color.white);
    }

    /**
     * Resource lookup errors are caught and printed, so a failing colour lookup does not abort the
     * caller.
     */
    private void setStatusBarColorSafely(int color) {
        try {
            setStatusBarColor2(getResources().getColor(R.color.white));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // API level 26 takes the setSwipeBackEnable(false) branch only, and enableFollowFinger() is skipped there.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setSwipeBackEnable(false);
        } else {
            setSwipeBackEnable(true);
            enableFollowFinger();
        }

        // Applied on every API level after the enable choice above.
        setSwipeFromAnywhere(false);

        // Called on every activity creation, so each subclass screen reports to the push agent
        // without its own call.
        PushAgent.getInstance(getApplicationContext()).onAppStart();

        setImmersionBar(true);
    }

    protected void setImmersionBar(boolean fitsSystemWindows) {
        ImmersionBar immersionBar = null;
        if (fitsSystemWindows) {
            immersionBar = ImmersionBar.with(this)
                    .statusBarColor(R.color.transparent_color)      // 状态栏颜色
                    .statusBarDarkFont(true, 0.1f)
                    .fitsSystemWindows(true);
        } else {
            immersionBar = ImmersionBar.with(this)
                    .statusBarColor(R.color.transparent_color)          // 状态栏颜色
                    .statusBarDarkFont(true, 0.1f)
                    .fitsSystemWindows(false);
        }
        // Alpha 0 keeps the bar fully transparent. The two branches above differ only in the
        // fitsSystemWindows value.
        immersionBar.statusBarAlpha(0.0f).init();
    }
}
