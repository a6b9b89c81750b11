/*
 * Keeps app-wide settings in one eagerly created instance whose fields start at built-in defaults;
 * load overwrites them from a server JSON object and the static getters read them back. A key
 * absent from the JSON leaves its field unchanged, because each opt call passes the current value
 * as its fallback. Share entries are replaced as a whole, and only when the JSON carries a share
 * array.
 */
package com.pelvevik.autorun.config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用的可配置项（客服、分享内容、开关等）。值保存在内存里，先取默认值，服务器的控制信息
 * （MainActivity.fetchAppControlInfo）到达后由 {@link #load(JSONObject)} 更新。
 */
public class AppConfig {

    /** 分享内容的一项。 */
    public static class ConfigEntry {
        public String name;
        public String url;
        public String iconUrl;
        public String description;
    }

    private static final AppConfig instance = new AppConfig();

    /** 客服入口方式：1 QQ 临时会话，2 内置网页，3 外部浏览器，其他不显示。 */
    public int enableCount = 0;

    public String qqNumber = "";

    public String qqUrl = "";

    private String wechatAccount = "";

    private String wechatQrUrl = "";

    private boolean gateEnabled = false;

    private boolean showDownload = true;

    /** 一次最多购买的设备数。 */
    private int maxRetryCount = 10;

    /** 无操作多久（毫秒）算空闲。 */
    private long pollIntervalMs = 10 * 60 * 1000L;

    private final List<ConfigEntry> entries = new ArrayList<ConfigEntry>();

    /** 服务器下发的控制信息；没有下发的项保持原值。 */
    public static synchronized void load(JSONObject data) {
        if (data == null) {
            return;
        }
        // Flags arrive as integers and only exactly 1 turns gate on, so 0, 2 or any other number
        // turns it off; the fallback turns the current boolean into 1 or 0 so an absent key keeps
        // it.
        instance.gateEnabled = data.optInt("gate", instance.gateEnabled ? 1 : 0) == 1;
        instance.enableCount = data.optInt("kefu_type", instance.enableCount);
        instance.qqNumber = data.optString("qq", instance.qqNumber);
        instance.qqUrl = data.optString("qq_url", instance.qqUrl);
        instance.wechatAccount = data.optString("wx", instance.wechatAccount);
        instance.wechatQrUrl = data.optString("wx_qr", instance.wechatQrUrl);
        instance.showDownload = data.optInt("show_down", instance.showDownload ? 1 : 0) == 1;
        // max_buy replaces maxRetryCount as a plain integer; the built-in default is 10.
        instance.maxRetryCount = data.optInt("max_buy", instance.maxRetryCount);
        // idle_sec is in seconds and the field in milliseconds, so the fallback divides by 1000
        // and the product multiplies back: with the key absent, 600000 becomes 600 and then 600000
        // again; idle_sec 30 gives 30000.
        instance.pollIntervalMs = data.optLong("idle_sec", instance.pollIntervalMs / 1000) * 1000;
        JSONArray shares = data.optJSONArray("share");
        if (shares != null) {
            // An empty share array clears the list; objects missing a key get "" from optString,
            // and elements that are not objects are skipped.
            instance.entries.clear();
            for (int i = 0; i < shares.length(); i++) {
                JSONObject o = shares.optJSONObject(i);
                if (o != null) {
                    ConfigEntry e = new ConfigEntry();
                    e.name = o.optString("title");
                    e.description = o.optString("des");
                    e.url = o.optString("url");
                    e.iconUrl = o.optString("icon");
                    instance.entries.add(e);
                }
            }
        }
    }

    public static AppConfig getInstance() {
        return instance;
    }

    public static boolean canShowDownload() {
        return instance.showDownload;
    }

    public static String getQqNumber() {
        return instance.qqNumber;
    }

    public static String getQqUrl() {
        return instance.qqUrl;
    }

    public static String getWechatAccount() {
        return instance.wechatAccount;
    }

    public static String getWechatQrUrl() {
        return instance.wechatQrUrl;
    }

    public static boolean isGateEnabled() {
        return instance.gateEnabled;
    }

    public static int getMaxRetryCount() {
        return instance.maxRetryCount;
    }

    public static long getPollIntervalMs() {
        return instance.pollIntervalMs;
    }

    public static int getEntryCount() {
        return instance.entries.size();
    }

    /**
     * Valid indexes run from 0 to getEntryCount() - 1; any other index throws from List.get.
     */
    public static ConfigEntry getEntry(int index) {
        return instance.entries.get(index);
    }
}
