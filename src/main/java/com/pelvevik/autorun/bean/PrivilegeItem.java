/*
 * Holds one membership privilege read from a JSON object, copying the icon, name, desc and val
 * keys into string fields that default to "" when absent; parse builds it through fill, which
 * subclasses reuse to read the same four keys before adding their own.
 */
package com.pelvevik.autorun.bean;

import android.text.TextUtils;

import com.pelvevik.autorun.tools.JsonUtils;

import org.json.JSONObject;

/**
 * 会员特权
 * fields: icon, name, desc, val. desc may hold "{val}", which is shown as the value.
 */
public class PrivilegeItem {

    public String iconUrl;
    public String name;
    public String desc;
    public String value;

    /**
     * Returns null for null input or when fill throws, so callers get either a fully filled item
     * or nothing.
     */
    public static PrivilegeItem parse(JSONObject json) {
        PrivilegeItem item = null;
        if (json != null) {
            try {
                PrivilegeItem parsed = new PrivilegeItem();
                parsed.fill(json);
                item = parsed;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return item;
    }

    protected void fill(JSONObject json) throws Exception {
        iconUrl = JsonUtils.getStringOrDefault("icon", json, "");
        name = JsonUtils.getStringOrDefault("name", json, "");
        desc = JsonUtils.getStringOrDefault("desc", json, "");
        value = JsonUtils.getStringOrDefault("val", json, "");
    }

    public boolean isDescEmpty() {
        return TextUtils.isEmpty(desc);
    }
}
