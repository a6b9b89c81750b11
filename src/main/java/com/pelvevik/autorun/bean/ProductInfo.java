/*
 * Holds one product parsed from JSON with its prices, tag and sale state, and tells whether it can
 * be bought. A product is on sale unless it is hidden or its sale state is "1". Its tag text shows
 * only when tag is "1" and the text is non-empty.
 */
package com.pelvevik.autorun.bean;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

import com.pelvevik.autorun.tools.JsonUtils;

public class ProductInfo implements Serializable {

    private static final long serialVersionUID = 2166386492894308831L;

    public String id;
    public String name;
    public String type;
    public String state;
    public String updateTime;
    public String des;

    public boolean selected = false; // 此item是否选中

    private boolean hidden; // 是否隐藏
    public String tag; // 是否显示标签
    public String tagText; // 标签文案

    public float cutPrice; // 折扣价格，原价为price
    public float price; // 原价
    public String saleState; // =1表示产品已下架
    public String displayName; // 显示的名称

    public static ProductInfo fromJson(String taskId, JSONObject json) {
        ProductInfo item = null;
        try {
            if (json != null) {
                ProductInfo parsed = new ProductInfo();

                parsed.id = JsonUtils.getString("id", json);
                parsed.name = JsonUtils.getString("name", json);

                parsed.type = JsonUtils.getString("type", json);
                parsed.state = JsonUtils.getString("state", json);

                parsed.updateTime = JsonUtils.getString("utime", json);

                // Prices are read as doubles and narrowed to float, so they keep about seven
                // significant digits.
                parsed.price = (float) JsonUtils.getDouble("price", json);
                parsed.des = JsonUtils.getString("des", json);

                // "0" and the empty string are passed as defaults for tag and tag_text, so with
                // those values hasTagText is false.
                parsed.tag = JsonUtils.getStringOrDefault("tag", json, "0");
                parsed.tagText = JsonUtils.getStringOrDefault("tag_text", json, "");
                parsed.cutPrice = (float) JsonUtils.getDouble("cut_price", json);

                // saleState is read from the same state key as state, so both fields hold the same
                // text.
                parsed.saleState = JsonUtils.getString("state", json);
                item = parsed;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    public ProductInfo() {
    }

    /**
     * Lets a caller build a product that never counts as on sale, whatever its sale state.
     */
    public ProductInfo(boolean hidden) {
        this();
        this.hidden = hidden;
    }

    public float getPrice() {
        return price;
    }

    public float getCutPrice() {
        return cutPrice;
    }

    public boolean isOnSale() {
        if (hidden) return false;
        // For example, saleState null or "0" gives true and "1" gives false, but a hidden product
        // gives false in every case.
        return TextUtils.isEmpty(saleState) || !"1".equals(saleState);
    }

    // 是否已售罄，即不在售
    public boolean isSoldOut() {
        return !isOnSale();
    }

    public boolean hasTagText() {
        return "1".equals(tag) && !TextUtils.isEmpty(tagText);
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
