/*
 * Same check as ActivityUtil, delegated to NetworkUtils.isActivityFinished.
 */
package com.pelvevik.autorun.tools;

import android.app.Activity;

public class ActivityUtils {

    public static boolean isFinished(Activity activity) {
        return NetworkUtils.isActivityFinished(activity);
    }
}
