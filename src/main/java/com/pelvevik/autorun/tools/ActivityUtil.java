/*
 * Reports whether the activity is finished, as NetworkUtils.isActivityFinished decides.
 */
package com.pelvevik.autorun.tools;

import android.app.Activity;

public class ActivityUtil {

    public static boolean isInvalid(Activity activity) {
        return NetworkUtils.isActivityFinished(activity);
    }
}
