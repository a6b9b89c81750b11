/*
 * Describes a feature-code rule parsed from JSON. The rule holds a list of FeatureItem pairs, each
 * naming a ConfigOption id (key) and the value (name) that option must have selected.
 * checkAllFeatures tests a list of options against these pairs. isEnabled tells whether the rule
 * applies, either from the enable flag or from forceEnabled given to the constructor.
 * SelectionItem collects chosen values under one key.
 */
package com.pelvevik.autorun.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;

/**
 * 特征码
 */
public class FeatureConfig {

    private static final String TAG = "i";

    public String id;
    public String name;

    public String description;   // 描述
    public String enable; // 是否开启它的选择   0 | 1
    public List<FeatureItem> features;
    public String tag;

    private boolean forceEnabled;

    public boolean forced;
    // 存储的选项
    public SelectionItem option;

    public FeatureConfig() {
    }

    public FeatureConfig(boolean forceEnabled) {
        this();
        this.forceEnabled = forceEnabled;
    }

    /**
     * Entries of the des array that are not objects are left out. Without a des array, features
     * stays null.
     */
    public static FeatureConfig fromJson(JSONObject json) {
        FeatureConfig item = null;
        try {
            if (json != null) {
                FeatureConfig parsed = new FeatureConfig();

                parsed.id = JsonUtils.getString("id", json);
                parsed.name = JsonUtils.getString("name", json);
                parsed.enable = JsonUtils.getString("enable", json);
                parsed.tag = JsonUtils.getString("tag", json);

                JSONArray jsonArray = JsonUtils.getJSONArray("des", json);
                if (jsonArray != null) {
                    List<FeatureItem> list = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.optJSONObject(i);
                        FeatureItem feature = FeatureItem.fromJson(object);
                        if (feature != null) {
                            list.add(feature);
                        }
                    }
                    parsed.features = list;
                }
                item = parsed;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Only the first feature whose key equals the option's id decides the result, and its name
     * must equal the option's selected value. An option with no such feature, or a config with no
     * features, gives false. For example, with features color=red and size=L, an option color with
     * red selected gives true, while blue gives false without looking further.
     */
    private boolean matchesFeature(ConfigOption option) {
        if (features != null && features.size() > 0) {
            for (int f = 0; f < features.size(); f++) {
                FeatureItem feature = features.get(f);
                Logger.e(TAG, String.format("feature key=%s,val=%s", feature.key, feature.name));
                if (feature.key.equals(option.id)) {
                    if (feature.name.equals(option.getSelectedValue())) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    public boolean isEnabled() {
        if (forceEnabled) {
            return true;
        }

        // Only the exact string "1" enables the config. "0", null or any other text leaves it off
        // unless it is forced.
        if ("1".equals(enable)) {
            return true;
        }

        return false;
    }

    // 特征码是否都选中
    public boolean checkAllFeatures(List<ConfigOption> options) {
        // Every option must match a feature, so one option the features do not mention fails the
        // whole check, while an empty options list passes. Each option is logged before it is
        // checked.
        for (int i = 0; i < options.size(); i++) {

            ConfigOption option = options.get(i);
            Logger.e(TAG, String.format("key=%s,name=%s, selected=%s", option.id, option.name, option.getSelectedValue()));

            if (!matchesFeature(option)) {
                return false;
            }
        }

        return true;
    }

    /**
     * One key/name pair of a rule. fromJson reads key and name, and takes value from the val key.
     */
    public static class FeatureItem {
        public String key;
        public String remark;
        public String name; // 与选中的配置值匹配
        public String value;
        public String hint;

        public FeatureItem() {
        }

        public FeatureItem(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public static FeatureItem fromJson(JSONObject json) {
            FeatureItem item = null;
            try {
                if (json != null) {
                    FeatureItem parsed = new FeatureItem();

                    parsed.key = JsonUtils.getString("key", json);
                    parsed.name = JsonUtils.getString("name", json);
                    parsed.value = JsonUtils.getString("val", json);
                    item = parsed;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return item;
        }

        public boolean isValid() {
            // Every item counts as valid.
            return true;
        }
    }

    /**
     * Collects the selected values for one key. Empty or null values are dropped, and the list
     * stays null until the first value is added.
     */
    public static class SelectionItem {
        public String key;
        public List<String> selectedValues;

        public SelectionItem(String key) {
            this.key = key;
        }

        public void addSelectedValue(String value) {
            if (TextUtils.isEmpty(value)) {
                return;
            }

            if (selectedValues == null) {
                selectedValues = new ArrayList<>();
            }

            selectedValues.add(value);
        }
    }
}
