package com.pelvevik.autorun.tools;

import android.text.TextUtils;

/**
 * 设备可授权时间换算
 */
public class UseTimeParser {

    /**
     * useTime is the device's shareable time in seconds, as text; the result is the number of
     * whole hours that can be authorised. Empty or non-numeric text gives 0.
     */
    public static int parseUseTime(String useTime) {
        if (TextUtils.isEmpty(useTime)) {
            return 0;
        }
        try {
            long seconds = Long.parseLong(useTime.trim());
            return seconds > 0 ? (int) (seconds / 3600) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
