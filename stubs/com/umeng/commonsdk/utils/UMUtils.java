// Stand-in for the Umeng common SDK utility class (com.umeng.commonsdk.utils.UMUtils), which is not
// served by Maven Central.
package com.umeng.commonsdk.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class UMUtils {

    /**
     * True when the calling process is the app's main process, whose name equals the package name.
     */
    public static boolean isMainProgress(Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list == null) {
            return false;
        }
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : list) {
            if (info.pid == pid) {
                return context.getPackageName().equals(info.processName);
            }
        }
        return false;
    }
}
