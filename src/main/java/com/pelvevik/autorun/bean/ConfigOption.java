/*
 * Describes a configuration option parsed from JSON: its id, its name, the allowed values from
 * cfg_info, and the one value the user has picked. The selection lives only in memory; fromJson
 * never sets it, and the selection methods read, replace or clear it.
 */
package com.pelvevik.autorun.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelvevik.autorun.tools.JsonUtils;

public class ConfigOption {

    private static final String TAG = "b";

    public String id;
    public String name;
    public List<String> cfgInfo = new ArrayList<>();

    private String selectedValue; // 选择的配置

    public static ConfigOption fromJson(JSONObject json) {
        ConfigOption item = null;
        try {
            if (json != null) {
                ConfigOption parsed = new ConfigOption();

                parsed.id = JsonUtils.getString("id", json);
                parsed.name = JsonUtils.getString("name", json);

                JSONArray cfgJsonArray = JsonUtils.getJSONArray("cfg_info", json);
                if (cfgJsonArray != null) {
                    // Each array entry is added in order as a string, so the list keeps the order
                    // of choices given in the JSON.
                    for (int i = 0; i < cfgJsonArray.length(); i++) {
                        String val = cfgJsonArray.optString(i);
                        parsed.cfgInfo.add(val);
                    }
                }
                item = parsed;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    public String getSelectedValue() {
        return selectedValue;
    }

    public boolean hasSelected() {
        // An empty string counts as no selection, the same as null.
        return !TextUtils.isEmpty(selectedValue);
    }

    public boolean isSelected(String val) {
        // With nothing selected this is false for every value, including null, rather than
        // throwing.
        return selectedValue != null && selectedValue.equals(val);
    }

    public void clearSelected() {
        selectedValue = null;
    }

    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
    }
}
