/*
 * Reads and writes app settings as typed preference values through PrefUtils, and each getter
 * supplies the default used when a key is missing. Most keys are shared by all users, but the
 * try-play flag is stored per account by appending the current account to its key. getQuality and
 * setQuality forward to the video-quality methods.
 */
package com.pelvevik.autorun.config;

import android.content.Context;

import com.pelvevik.autorun.tools.PrefUtils;

public class SettingsPrefs {
    public static final String VIDEO_QUALITY_KEY = "video_quality_setting_key";
    public static final int VIDEO_QUALITY_DEFAULT = -1;
    public static final String DEVICE_MODE_KEY = "device_mode_setting_key";
    public static final int DEVICE_MODE_DEFAULT = 1;
    private static final String FIRST_RUN_KEY = "first_run_show_guide";
    private static final String TRY_PLAY_SHOWN_KEY = "show_try_play_fragment";
    private static final String DEVICE_SORT_KEY = "device_sort_mode";

    /**
     * A missing value reads as 0.
     */
    public static int getDeviceSortMode(Context context) {
        return PrefUtils.getInt(context, DEVICE_SORT_KEY, 0);
    }

    /**
     * The literal default 1 equals DEVICE_MODE_DEFAULT; callers comparing against the constant
     * rely on the two staying equal.
     */
    public static int getDeviceMode(Context context) {
        return PrefUtils.getInt(context, DEVICE_MODE_KEY, 1);
    }

    /**
     * A missing value reads as -1, equal to VIDEO_QUALITY_DEFAULT, so callers can compare against
     * that constant.
     */
    public static int getVideoQuality(Context context) {
        return PrefUtils.getInt(context, VIDEO_QUALITY_KEY, -1);
    }

    public static int getQuality(Context context) {
        return getVideoQuality(context);
    }

    /**
     * The key is TRY_PLAY_SHOWN_KEY followed by the current account, e.g. account 42 gives
     * show_try_play_fragment42, so each account keeps its own flag, which defaults to false.
     */
    public static boolean isTryPlayShown(Context context) {
        return PrefUtils.getBoolean(context, TRY_PLAY_SHOWN_KEY + AppConstants.getCurrentUserAccount(), false);
    }

    /**
     * Defaults to true, so a fresh install reports a first run until setFirstRunGuide stores
     * false.
     */
    public static boolean isFirstRunGuide(Context context) {
        return PrefUtils.getBoolean(context, FIRST_RUN_KEY, true);
    }

    public static void setDeviceSortMode(Context context, int mode) {
        PrefUtils.putInt(context, DEVICE_SORT_KEY, mode);
    }

    public static void setDeviceMode(Context context, int mode) {
        PrefUtils.putInt(context, DEVICE_MODE_KEY, mode);
    }

    /**
     * Uses the same account-suffixed key as isTryPlayShown, so a write made under one account is
     * not seen after switching to another.
     */
    public static void setTryPlayShown(Context context, boolean shown) {
        PrefUtils.putBoolean(context, TRY_PLAY_SHOWN_KEY + AppConstants.getCurrentUserAccount(), shown);
    }

    public static void setFirstRunGuide(Context context, boolean isFirstRun) {
        PrefUtils.putBoolean(context, FIRST_RUN_KEY, isFirstRun);
    }

    public static void setVideoQuality(Context context, int quality) {
        PrefUtils.putInt(context, VIDEO_QUALITY_KEY, quality);
    }

    public static void setQuality(Context context, int quality) {
        setVideoQuality(context, quality);
    }
}
