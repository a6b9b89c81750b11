/*
 * Converts dp to pixels using the display density and reads the screen size in pixels; dip2px and
 * dpToPx are aliases of dp2px.
 */
package com.pelvevik.autorun.tools;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 尺寸换算工具。
 */
public class DensityUtils {

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive results, e.g. 3dp at density 1.5 is 4.5 + 0.5
        // = 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(Context context, float dp) {
        return dp2px(context, dp);
    }

    public static int dpToPx(Context context, float dp) {
        return dp2px(context, dp);
    }

    /**
     * 屏幕宽高（像素），[0] 为宽，[1] 为高。
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
