/*
 * Assembles the title, content, icon URL and description for a share from the app's config
 * entries. Each empty or missing field is filled from a string resource or an AppConstants value.
 * getShareInfo picks an entry by index and returns a new ConfigEntry, so the config's own entries
 * are not altered here.
 */
package com.pelvevik.share;

import android.content.Context;
import android.text.TextUtils;

import com.pelvevik.autorun.config.AppConfig;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.Logger;
import com.myt.zeus.R;

public class ShareContentTool {

    private static String getShareContent(Context mContext, AppConfig.ConfigEntry info) {
        String content;

        if (info != null && !TextUtils.isEmpty(info.url)) {
            content = info.url;
        } else {
            // The entry's url field holds the share content; without it the share_content string
            // is used.
            content = mContext.getString(R.string.share_content);
        }
        Logger.log("ShareContentTool", "content=" + content);
        return content;
    }


    private static String getShareUrl(AppConfig.ConfigEntry info) {
        String shareUrl;
        if (info != null && !TextUtils.isEmpty(info.iconUrl)) {
            shareUrl = info.iconUrl;
        } else {
            // The icon URL falls back to the app icon path under the base URL.
            shareUrl = AppConstants.getBaseUrl() + AppConstants.APP_ICON_PATH;
        }
        return shareUrl;
    }

    public static AppConfig.ConfigEntry getShareInfo(Context mContext, int curShareIndex) {
        Logger.log("ShareContentTool", "getShareInfo curShareIndex=" + curShareIndex);
        int size = AppConfig.getEntryCount();
        AppConfig.ConfigEntry entry = null;
        if (size > 0) {
            // The index wraps over the entry count: with 3 entries, index 4 selects entry 1. With
            // no entries, every field uses its fallback.
            entry = AppConfig.getEntry(curShareIndex % size);
        }
        AppConfig.ConfigEntry info = new AppConfig.ConfigEntry();

        info.name = getShareTitle(mContext, entry);
        info.url = getShareContent(mContext, entry);
        info.iconUrl = getShareUrl(entry);
        info.description = getShareDesc(entry);
        return info;
    }

    // getShareInfo under the names the share screens call it by
    public static AppConfig.ConfigEntry getContent(Context mContext, int curShareIndex) {
        return getShareInfo(mContext, curShareIndex);
    }

    public static AppConfig.ConfigEntry getShareEntry(Context mContext, int curShareIndex) {
        return getShareInfo(mContext, curShareIndex);
    }

    private static String getShareTitle(Context mContext, AppConfig.ConfigEntry info) {
        String title;
        if (info != null && !TextUtils.isEmpty(info.name)) {
            title = info.name;
        } else {
            title = mContext.getString(R.string.share_title);
        }
        Logger.log("ShareContentTool", "title=" + title);
        return title;
    }

    private static String getShareDesc(AppConfig.ConfigEntry info) {
        String desc;
        if (info != null && !TextUtils.isEmpty(info.description)) {
            desc = info.description;
        } else {
            // A missing description is replaced by AppConstants.DOC_URL.
            desc = AppConstants.DOC_URL;
        }
        return desc;
    }


}
