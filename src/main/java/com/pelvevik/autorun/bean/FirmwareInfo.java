package com.pelvevik.autorun.bean;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 设备固件版本 (ServerApi.getDeviceFirmware "list": data.cur, data.up[], data.down[]), keys ver,
 * feature, date.
 */
public class FirmwareInfo {

    public String version; // 版本号
    public String feature; // 版本说明
    public String date; // 发布日期
    public boolean expanded; // 说明是否展开

    /**
     * Returns null for null JSON or an entry without a version.
     */
    public static FirmwareInfo parse(String tag, JSONObject json) {
        if (json == null) {
            return null;
        }
        FirmwareInfo info = new FirmwareInfo();
        info.version = json.optString("ver");
        info.feature = json.optString("feature");
        info.date = json.optString("date");
        if (TextUtils.isEmpty(info.version)) {
            return null;
        }
        return info;
    }
}
