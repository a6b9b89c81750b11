package com.pelvevik.autorun.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用的可配置项（客服、分享内容、开关等）。没有远程加载，值保存在内存里，取默认值。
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

    public static ConfigEntry getEntry(int index) {
        return instance.entries.get(index);
    }
}
