/*
 * Holds one configuration entry read from JSON, with id, name and data taken from the keys of the
 * same names. fromJson returns null for a null object or when parsing throws, so callers must
 * check the result. checked starts false and tracks list selection.
 */
package com.pelvevik.autorun.bean;

import java.io.Serializable;

import org.json.JSONObject;

import com.pelvevik.autorun.tools.JsonUtils;

public class ConfigData implements Serializable {

    private static final long serialVersionUID = 8936231051689205659L;

    public String id;
    public String name;
    public String data;// 数据内容
    public String extra; // 附加内容

    public boolean checked = false; // 此item是否选中

    public static ConfigData fromJson(String taskId, JSONObject json) {
        ConfigData item = null;
        try {
            if (json != null) {
                ConfigData parsed = new ConfigData();

                parsed.id = JsonUtils.getString("id", json);
                parsed.name = JsonUtils.getString("name", json);
                parsed.data = JsonUtils.getString("data", json);
                item = parsed;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }


}
