/*
 * Formats a millisecond duration as minutes and seconds, adding hours when there are any.
 */
package com.pelvevik.autorun.tools;

import java.util.Locale;

/**
 * 时间格式化工具。
 */
public class TimeUtils {

    /**
     * 毫秒时长格式化为 "mm:ss"，满一小时为 "HH:mm:ss"。
     */
    public static String formatTime(long millis) {
        // Negatives clamp to 0 and leftover milliseconds are dropped: 3725000 gives "01:02:05",
        // 65000 gives "01:05", -5 gives "00:00".
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }
}
