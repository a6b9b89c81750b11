package com.pelvevik.autorun.bean;

import org.json.JSONObject;

/**
 * 历史设备记录 (USER_TERM_HISTORY_API: data[]), keys id, ctime, etime (unix seconds).
 */
public class HistoryInfo {

    public String id; // 设备ID
    public String createDate; // 创建日期
    public String endDate; // 结束日期

    /**
     * Returns null for null JSON.
     */
    public static HistoryInfo fromJson(String tag, JSONObject json) {
        if (json == null) {
            return null;
        }
        HistoryInfo info = new HistoryInfo();
        info.id = json.optString("id");
        info.createDate = DeviceInfo.formatTime(null, json.optString("ctime"));
        info.endDate = DeviceInfo.formatTime(null, json.optString("etime"));
        return info;
    }
}
